/*
 * Implements the ledger API over HTTPS with JSON bodies, and adds the sign-in, password, WeChat
 * binding and quick-entry calls. Every public method builds its JSON body with buildJsonObject and
 * sends it through the single private request helper. The returned text is then decoded with the
 * shared wire Json instance. Calls given a token send it as a Bearer header, while the
 * session-creation and refresh calls send none. Non-2xx replies surface as ApiError carrying the
 * server's error code, or as an IOException for redirects.
 */
package cyber.leger

import java.io.IOException
import java.net.URI
import javax.net.ssl.HttpsURLConnection
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class HttpApi(baseUrl: String) : LedgerApi {
    private val base = baseUrl.trimEnd('/')

    /**
     * check throws IllegalStateException when the session reports any clientId other than the
     * app's own, so account never returns that session.
     */
    override suspend fun account(token: String) =
        wire.decodeFromString<Account>(request("/session", token, "GET", null))
            .also { check(it.clientId == BuildConfig.LEGER_APK_CLIENT_ID) }

    override suspend fun snapshot(token: String) =
        wire.decodeFromString<Snapshot>(request("/ledger/snapshot", token, "GET", null))

    override suspend fun changes(token: String, after: String): ChangePage {
        // Only ASCII digits may reach the query string, so after cannot add parameters or path
        // characters; an empty string still passes because all() is true on an empty sequence.
        require(after.all { it in '0'..'9' })
        return wire.decodeFromString(request("/ledger/changes?after=$after", token, "GET", null))
    }

    /**
     * Returns only the group field of the decoded Receipt, not the receipt itself.
     */
    override suspend fun operate(token: String, operation: Operation) =
        wire.decodeFromString<Receipt>(request("/ledger/operations", token, "POST",
            wire.encodeToJsonElement(operation))).group

    fun exchange(oidcToken: String) =
        wire.decodeFromString<PlatformSession>(request("/sessions/apk", null, "POST", buildJsonObject {
            put("oidcAccessToken", oidcToken)
        }))

    /**
     * The read timeout is raised from the default 8 s to 30 s for this call, and to 25 s for
     * emailSession and recognize.
     */
    fun requestEmailCode(email: String) =
        wire.decodeFromString<EmailCode>(request("/auth/email-codes", null, "POST", buildJsonObject {
            put("email", email)
        }, readTimeoutMs = 30_000))

    fun emailSession(challengeId: String, email: String, code: String) =
        wire.decodeFromString<PlatformSession>(request("/sessions/email", null, "POST", buildJsonObject {
            put("challengeId", challengeId); put("email", email); put("code", code)
        }, readTimeoutMs = 25_000))

    override suspend fun refresh(token: String) =
        wire.decodeFromString<PlatformSession>(request("/sessions/refresh", null, "POST", buildJsonObject {
            put("refreshToken", token)
        }))

    fun passwordSession(email: String, password: String) =
        wire.decodeFromString<PlatformSession>(request("/sessions/password", null, "POST", buildJsonObject {
            put("email", email); put("password", password)
        }))

    fun setPassword(challengeId: String, email: String, code: String, password: String) =
        wire.decodeFromString<PlatformSession>(request("/auth/password", null, "POST", buildJsonObject {
            put("challengeId", challengeId); put("email", email)
            put("code", code); put("password", password)
        }))

    fun challenge(token: String) =
        wire.decodeFromString<Challenge>(request("/wechat/reauth-challenges", token, "POST", buildJsonObject {}))

    fun bindingCode(token: String, proof: String?) =
        wire.decodeFromString<BindingCode>(request("/wechat/binding-codes", token, "POST", buildJsonObject {
            // With no proof the request asks to bind; with a proof it asks to replace and attaches
            // the proof as reauthProof.
            put("purpose", if (proof == null) "bind" else "replace")
            if (proof != null) put("reauthProof", proof)
        }))

    /**
     * The response text is ignored, so the empty string that a 204 reply yields needs no decoding.
     */
    fun revokeRefresh(token: String) {
        request("/sessions/revoke", null, "POST", buildJsonObject { put("refreshToken", token) })
    }

    fun logout(token: String) { request("/session", token, "DELETE", null) }

    /**
     * getValue throws NoSuchElementException when the key is absent, and boolean throws when the
     * value is not a JSON boolean.
     */
    fun recognitionConfigured(token: String): Boolean =
        wire.decodeFromString<JsonObject>(request("/quick-entry/capabilities", token, "GET", null))
            .getValue("cloudRecognitionConfigured").jsonPrimitive.boolean

    fun recognize(token: String, image: String): QuickPayment? =
        wire.decodeFromString<Recognition>(request("/quick-entry/recognize", token, "POST", buildJsonObject {
            put("image", image)
        }, readTimeoutMs = 25_000)).payment

    private fun request(path: String, token: String?, method: String, body: JsonElement?, readTimeoutMs: Int = 8_000): String {
        // The cast throws ClassCastException when the base URL is plain http, so every request
        // goes over TLS.
        val connection = URI("$base/v1$path").toURL().openConnection() as HttpsURLConnection
        // The finally block disconnects on every exit path, including early returns and thrown
        // errors.
        try {
            connection.requestMethod = method
            // Redirects are not followed, so a 3xx status falls into the non-2xx branch and ends
            // as an IOException.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 6_000
            connection.readTimeout = readTimeoutMs
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Writing the body before reading responseCode sends the request; the bytes are
                // UTF-8, matching the Content-Type header.
                connection.outputStream.use { it.write(body.toString().encodeToByteArray()) }
            }
            val status = connection.responseCode
            // A 204 reply has no body, so an empty string is returned instead of reading
            // inputStream.
            if (status == 204) return ""
            if (status !in 200..299) {
                // errorStream can be null when no body was sent; the parse of an empty string then
                // fails inside runCatching, leaving error null.
                val text = connection.errorStream?.bufferedReader()?.use { it.readText() }
                val error = runCatching { wire.parseToJsonElement(text.orEmpty()).jsonObject["error"]?.jsonObject }.getOrNull()
                // For example, a 503 with no JSON error object yields the code "HTTP_503".
                val code = error?.get("code")?.jsonPrimitive?.contentOrNull ?: "HTTP_$status"
                // Conflicting versions are only reported for version conflicts
                val versions = if (code == "VERSION_CONFLICT") {
                    error?.get("details")?.let { wire.decodeFromJsonElement<Versions>(it) }
                } else null
                if (status in 300..399) throw IOException("Unexpected redirect")
                throw ApiError(status, code, versions)
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally { connection.disconnect() }
    }
}
