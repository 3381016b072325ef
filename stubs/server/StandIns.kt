// Stands in for the app's backend host: one loopback HTTPS server carrying the ledger server,
// sign-in service and recognition stand-ins, with the user table and plumbing they share.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.StandardCopyOption.ATOMIC_MOVE
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.system.exitProcess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class StubFail(val status: Int, val code: String, val details: JsonElement? = null) : Exception(code)

class StubReply(val status: Int, val body: String = "", val location: String? = null)

class StubUser(val id: String, val email: String) {
    var passwordHash: ByteArray? = null
    var revoked = false
    var wechatBound = false
    val records = LinkedHashMap<String, StubRecord>()
    val groups = ArrayList<Pair<Long, List<StubRecord>>>()
    val receipts = HashMap<String, JsonObject>()
    val nonces = HashMap<String, Instant>()
    val cursor get() = groups.lastOrNull()?.first ?: 0L
}

/** State shared by the stand-ins; handlers run under lock unless registered otherwise. */
object Hub {
    val lock = Any()
    val rng = SecureRandom()
    val users = HashMap<String, StubUser>()
    val byId = HashMap<String, StubUser>()
    val access = HashMap<String, Pair<String, Instant>>()
    val routes = HashMap<String, Pair<Boolean, StubCall.() -> StubReply>>()
    var releaseCode = 6

    fun route(method: String, path: String, locked: Boolean = true, handle: StubCall.() -> StubReply) {
        routes["$method $path"] = locked to handle
    }

    fun account(email: String) = users.getOrPut(email) {
        StubUser(UUID.randomUUID().toString(), email).also { byId[it.id] = it }
    }

    fun token(bytes: Int = 24): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(rng::nextBytes))

    fun log(line: String) = synchronized(System.out) { println(line); System.out.flush() }
}

class StubCall(private val exchange: HttpExchange) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.path
    val host: String get() = exchange.requestHeaders.getFirst("Host") ?: "localhost"
    val query by lazy { formOf(exchange.requestURI.rawQuery) }
    val text by lazy { exchange.requestBody.readNBytes(20 shl 20).decodeToString() }
    val body by lazy { runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrElse { throw badRequest() } }
    val bearer get() = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)

    fun str(name: String) = body.string(name)
    fun need(name: String) = str(name)?.takeIf { it.isNotBlank() } ?: throw badRequest()
    fun ok(value: JsonElement) = StubReply(200, value.toString())

    /** The account of the Bearer access token; a revoked account is refused. */
    fun caller(): StubUser {
        val user = bearer?.let { Hub.access[it] }?.let { Hub.byId[it.first] } ?: throw StubFail(401, "SESSION_INVALID")
        if (user.revoked) throw StubFail(403, "APP_ACCESS_REVOKED")
        return user
    }

    fun send(reply: StubReply) {
        val bytes = reply.body.encodeToByteArray()
        exchange.responseHeaders.apply {
            if (bytes.isNotEmpty()) set("Content-Type", "application/json; charset=utf-8")
            reply.location?.let { set("Location", it) }
            set("Cache-Control", "no-store")
            // One exchange a connection: the JDK's HttpsServer at times loses a reply on a reused one.
            set("Connection", "close")
        }
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
        exchange.close()
    }
}

fun badRequest() = StubFail(400, "INVALID_REQUEST")

fun JsonObject.string(name: String) = (get(name) as? JsonPrimitive)?.takeIf { it.isString }?.content

fun jsonOf(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (key, value) ->
    key to when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        else -> JsonPrimitive(value.toString())
    }
})

fun formOf(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    val parts = it.split('=', limit = 2) + ""
    URLDecoder.decode(parts[0], Charsets.UTF_8) to URLDecoder.decode(parts[1], Charsets.UTF_8)
}

/** The stand-ins process; main prints its usage when an option is missing. */
object StandIns {
    private fun serve(exchange: HttpExchange) {
        val call = StubCall(exchange)
        fun error(status: Int, code: String, details: JsonElement? = null) =
            StubReply(status, jsonOf("error" to jsonOf("code" to code, "details" to details)).toString())
        val reply = try {
            val (locked, handle) = Hub.routes["${call.method} ${call.path}"] ?: throw StubFail(404, "NOT_FOUND")
            if (locked) synchronized(Hub.lock) { call.handle() } else call.handle()
        } catch (fail: StubFail) {
            error(fail.status, fail.code, fail.details)
        } catch (failure: IllegalArgumentException) {
            error(400, "INVALID_REQUEST")
        } catch (failure: Exception) {
            Hub.log("failed: $failure")
            error(500, "INTERNAL")
        }
        Hub.log("${call.method} ${call.path} ${reply.status}")
        call.send(reply)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
        fun option(name: String) = options[name] ?: run {
            System.err.println("usage: stubs.StandIns --keystore P12 --password PW --port-file FILE [--port N] [--release-code N]")
            exitProcess(2)
        }
        val password = option("password").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File(option("keystore")).inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        Hub.releaseCode = options["release-code"]?.toInt() ?: 6
        LedgerServer.install()
        SignIn.install()
        Recognition.install()
        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), options["port"]?.toInt() ?: 0), 64)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/", ::serve)
        server.executor = Executors.newCachedThreadPool()
        server.start()
        val port = server.address.port
        val portFile = File(option("port-file")).absoluteFile
        val temp = Files.createTempFile(portFile.parentFile.toPath(), ".port", ".tmp")
        Files.writeString(temp, "$port")
        Files.move(temp, portFile.toPath(), ATOMIC_MOVE)
        Hub.log("stand-ins listening on https://localhost:$port")
    }
}
