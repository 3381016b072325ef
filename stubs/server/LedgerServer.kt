// Stands in for the ledger server behind the app's HttpApi: email-code, password, refresh and
// sign-in-token sessions; the versioned ledger of each account; WeChat binding; the release
// manifest; and the /stub control paths that tests use.
package stubs

import java.math.BigDecimal
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

data class StubRecord(val entity: String, val id: String, val version: String?, val deleted: Boolean, val values: JsonObject?) {
    val key get() = "$entity/$id"
    fun json() = jsonOf("entity" to entity, "id" to id, "version" to version, "deleted" to deleted, "values" to values)
}

object LedgerServer {
    private class Challenge(val email: String, val code: String, val expires: Instant) { var tries = 0 }

    private val challenges = HashMap<String, Challenge>()
    private val lastSent = HashMap<String, Instant>()
    private val refresh = HashMap<String, Pair<String, String?>>()
    private val bindings = HashMap<String, Pair<String, Instant>>()
    private val emailShape = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    private val digits = Regex("[0-9]{1,18}")
    private val entities = setOf("entry", "loan", "installment", "repayment")

    fun install() = with(Hub) {
        route("POST", "/v1/auth/email-codes") {
            val email = str("email")?.trim()?.lowercase()?.takeIf { it.length <= 254 && emailShape.matches(it) }
                ?: throw StubFail(400, "EMAIL_INVALID")
            val now = Instant.now()
            if (lastSent[email]?.plusSeconds(30)?.isAfter(now) == true) throw StubFail(429, "EMAIL_RATE_LIMITED")
            lastSent[email] = now
            val id = token()
            val code = "%06d".format(rng.nextInt(1_000_000))
            challenges[id] = Challenge(email, code, now.plusSeconds(600))
            // The code only goes to the log, unlike the email-code sign-in it stands in for, which
            // delivers the code to the address.
            log("email code for $email: $code")
            ok(jsonOf("challengeId" to id, "expiresAt" to now.plusSeconds(600), "resendAfterSeconds" to 30))
        }
        route("POST", "/v1/sessions/email") { session(active(account(redeem()))) }
        route("POST", "/v1/auth/password") {
            val password = str("password")?.takeIf { it.length in 8..128 } ?: throw StubFail(400, "PASSWORD_INVALID")
            val user = active(account(redeem()))
            user.passwordHash = hash(user, password)
            session(user)
        }
        route("POST", "/v1/sessions/password") {
            val user = users[str("email").orEmpty().trim().lowercase()]
            val stored = user?.passwordHash
            if (stored == null || !MessageDigest.isEqual(stored, hash(user, str("password").orEmpty())))
                throw StubFail(401, "PASSWORD_CREDENTIALS_INVALID")
            session(active(user))
        }
        route("POST", "/v1/sessions/refresh") {
            val (userId, subject) = refresh.remove(str("refreshToken").orEmpty()) ?: throw StubFail(401, "SESSION_INVALID")
            session(active(byId.getValue(userId)), subject)
        }
        route("POST", "/v1/sessions/revoke") {
            refresh.remove(str("refreshToken").orEmpty())
            StubReply(204)
        }
        route("POST", "/v1/sessions/apk") {
            val claims = SignIn.verify(str("oidcAccessToken").orEmpty(), "Bearer")
                ?.takeIf { (it["exp"]?.jsonPrimitive?.longOrNull ?: 0) > Instant.now().epochSecond }
            val user = claims?.string("sub")?.let { byId[it] } ?: throw StubFail(401, "OIDC_TOKEN_INVALID")
            session(active(user), user.id)
        }
        route("GET", "/v1/session") {
            val user = caller()
            ok(jsonOf("userId" to user.id, "appId" to "leger", "clientId" to "leger-apk",
                "expiresAt" to access.getValue(bearer!!).second, "email" to user.email))
        }
        route("DELETE", "/v1/session") {
            caller()
            access.remove(bearer!!)
            StubReply(204)
        }
        route("GET", "/v1/ledger/snapshot") {
            val user = caller()
            ok(jsonOf("cursor" to "${user.cursor}", "records" to JsonArray(user.records.values.map { it.json() })))
        }
        route("GET", "/v1/ledger/changes") {
            val user = caller()
            val after = query["after"]?.takeIf(digits::matches)?.toLong() ?: throw badRequest()
            if (after > user.cursor) throw StubFail(409, "CURSOR_AHEAD")
            val rest = user.groups.filter { it.first > after }
            val page = rest.take(50)
            ok(jsonOf("cursor" to (page.lastOrNull()?.first?.toString() ?: query["after"]), "groups" to JsonArray(page.map(::groupJson)),
                "hasMore" to (rest.size > page.size)))
        }
        route("POST", "/v1/ledger/operations") { ok(operate(caller(), body)) }
        route("POST", "/v1/wechat/reauth-challenges") {
            val nonce = token()
            caller().nonces[nonce] = Instant.now().plusSeconds(600)
            ok(jsonOf("nonce" to nonce))
        }
        route("POST", "/v1/wechat/binding-codes") {
            val user = caller()
            val now = Instant.now()
            when (str("purpose")) {
                "bind" -> if (user.wechatBound) throw StubFail(409, "WECHAT_REPLACE_REQUIRED")
                "replace" -> {
                    val proof = SignIn.verify(str("reauthProof").orEmpty(), "ID")
                    val issued = proof?.get("iat")?.jsonPrimitive?.longOrNull ?: 0
                    val nonce = proof?.string("nonce")
                    if (proof?.string("sub") != user.id || abs(now.epochSecond - issued) > 600 || nonce == null ||
                        user.nonces.remove(nonce)?.isAfter(now) != true) throw StubFail(403, "REAUTH_INVALID")
                }
                else -> throw badRequest()
            }
            val code = "%08d".format(rng.nextInt(100_000_000))
            bindings[code] = user.id to now.plusSeconds(600)
            ok(jsonOf("bindingCode" to code, "expiresAt" to now.plusSeconds(600)))
        }
        route("POST", "/stub/wechat/redeem") {
            val (userId, _) = bindings.remove(str("bindingCode").orEmpty())?.takeIf { it.second.isAfter(Instant.now()) }
                ?: throw StubFail(400, "BINDING_CODE_INVALID")
            byId.getValue(userId).wechatBound = true
            StubReply(204)
        }
        route("POST", "/stub/revoke") {
            (users[str("email").orEmpty().trim().lowercase()] ?: throw StubFail(404, "USER_NOT_FOUND")).revoked = true
            StubReply(204)
        }
        route("GET", "/android/latest.json") {
            ok(jsonOf("versionCode" to releaseCode, "versionName" to "0.1.${releaseCode - 1}",
                "downloadUrl" to "https://$host/android/releases/$releaseCode/ledger.apk",
                "releaseNotes" to "Stand-in release $releaseCode."))
        }
    }

    /** Consumes the posted email challenge if address and code match in time; five tries. */
    private fun StubCall.redeem(): String {
        val id = str("challengeId").orEmpty()
        val challenge = challenges[id]
        if (challenge == null || challenge.expires.isBefore(Instant.now()) || ++challenge.tries > 5 ||
            challenge.email != str("email")?.trim()?.lowercase() || challenge.code != str("code")) throw StubFail(400, "EMAIL_CODE_INVALID")
        challenges.remove(id)
        return challenge.email
    }

    private fun active(user: StubUser) = user.also { if (it.revoked) throw StubFail(403, "APP_ACCESS_REVOKED") }

    private fun hash(user: StubUser, password: String) = MessageDigest.getInstance("SHA-256").digest("${user.id}:$password".toByteArray())

    private fun session(user: StubUser, subject: String? = null): StubReply {
        val accessToken = Hub.token()
        val refreshToken = Hub.token()
        Hub.access[accessToken] = user.id to Instant.now().plusSeconds(3600)
        refresh[refreshToken] = user.id to subject
        return StubReply(200, jsonOf("accessToken" to accessToken, "refreshToken" to refreshToken, "oidcSubject" to subject).toString())
    }

    private fun groupJson(group: Pair<Long, List<StubRecord>>) =
        jsonOf("cursor" to "${group.first}", "changes" to JsonArray(group.second.map { it.json() }))

    /** One operation makes one group (a repayment also writes its entry); a known operationId replays. */
    private fun operate(user: StubUser, op: JsonObject): JsonObject {
        val operationId = op.string("operationId")?.takeIf { it.isNotBlank() } ?: throw badRequest()
        user.receipts[operationId]?.let { return it }
        val entity = op.string("entity")?.takeIf { it in entities } ?: throw badRequest()
        val id = op.string("id")?.takeIf { it.isNotBlank() } ?: throw badRequest()
        val deleted = when (op.string("action")) { "put" -> false; "delete" -> true; else -> throw badRequest() }
        val base = (op["baseVersion"] as? JsonPrimitive)?.contentOrNull
        val current = user.records["$entity/$id"]
        val entryId = current?.values?.string("entryId") ?: id
        val values = if (deleted) current?.values else clean(entity, op["values"] as? JsonObject ?: throw badRequest())
        val produced = mutableListOf(StubRecord(entity, id, base, deleted,
            if (entity == "repayment" && !deleted) JsonObject(values!! + ("entryId" to JsonPrimitive(entryId))) else values))
        if (entity == "repayment") produced += StubRecord("entry", entryId, base, deleted,
            if (deleted) user.records["entry/$entryId"]?.values else mirror(values!!))
        if (base != current?.version) {
            val server = listOfNotNull(current, user.records["entry/$entryId"].takeIf { entity == "repayment" })
            throw StubFail(409, "VERSION_CONFLICT", jsonOf("server" to JsonArray(server.map { it.json() }),
                "submitted" to JsonArray(produced.map { it.json() })))
        }
        enforce(user, produced[0], current)
        val version = user.cursor + 1
        val stored = produced.map { it.copy(version = "$version") }
        stored.forEach { user.records[it.key] = it }
        user.groups += version to stored
        return jsonOf("group" to groupJson(version to stored)).also { user.receipts[operationId] = it }
    }

    private fun mirror(values: JsonObject) = JsonObject(mapOf("kind" to JsonPrimitive("repayment"),
        "direction" to JsonPrimitive("expense")) + values.filterKeys { it in setOf("amountMinor", "occurredAt", "note") })

    /** The rules that depend on other records of the account. */
    private fun enforce(user: StubUser, record: StubRecord, current: StubRecord?) {
        val live = user.records.values.filter { !it.deleted }
        fun repaid(installmentId: String) = live.any { it.entity == "repayment" && it.values?.string("installmentId") == installmentId }
        val values = record.values
        if (record.deleted && current == null) throw badRequest()
        when {
            record.entity == "entry" -> if (current?.values?.string("kind") == "repayment") throw badRequest()
            record.deleted && record.entity == "installment" && repaid(record.id) -> throw StubFail(409, "ACTIVE_REPAYMENTS")
            record.deleted && record.entity == "loan" && live.any { it.entity == "installment" && it.values?.string("loanId") == record.id && repaid(it.id) } ->
                throw StubFail(409, "ACTIVE_REPAYMENTS")
            record.deleted || values == null -> {}
            record.entity == "installment" -> {
                val loan = user.records["loan/${values.string("loanId")}"]?.takeIf { !it.deleted }?.values ?: throw badRequest()
                val number = values.string("number")!!
                if (live.any { it.entity == "installment" && it.id != record.id && it.values?.string("loanId") == values.string("loanId") &&
                        it.values?.string("number") == number }) throw StubFail(409, "INSTALLMENT_NUMBER_IN_USE")
                val count = loan.string("installmentCount")?.toLong()
                if (loan.string("repaymentMode") == "installment" && count != null && number.toLong() > count)
                    throw StubFail(400, "INSTALLMENT_OUT_OF_RANGE")
            }
            record.entity == "repayment" -> {
                user.records["installment/${values.string("installmentId")}"]?.takeIf { !it.deleted } ?: throw badRequest()
                val entry = user.records["entry/${values.string("entryId")}"]
                if (entry != null && entry.values?.string("kind") != "repayment") throw badRequest()
            }
        }
    }

    /** The stored values of a put: known fields only, all strings, checked and normalised. */
    private fun clean(entity: String, values: JsonObject): JsonObject {
        if (values.values.any { it !is JsonNull && (it !is JsonPrimitive || !it.isString) }) throw badRequest()
        fun optional(name: String) = values.string(name)?.takeIf { it.isNotBlank() }
        fun need(name: String) = optional(name) ?: throw badRequest()
        fun count(name: String) = need(name).takeIf(digits::matches)?.toLong()?.takeIf { it > 0 }?.toString() ?: throw badRequest()
        fun parsed(name: String, parse: (String) -> Any) = need(name).also { runCatching { parse(it) }.getOrElse { throw badRequest() } }
        fun oneOf(name: String, vararg allowed: String) = need(name).takeIf { it in allowed } ?: throw badRequest()
        val fields = when (entity) {
            "entry" -> {
                if (optional("kind") !in setOf(null, "ordinary")) throw badRequest()
                listOf("kind" to "ordinary", "direction" to oneOf("direction", "income", "expense"), "amountMinor" to count("amountMinor"),
                    "occurredAt" to parsed("occurredAt", Instant::parse), "category" to values.string("category"), "note" to values.string("note"))
            }
            "loan" -> listOf("product" to need("product"), "principalMinor" to count("principalMinor"),
                "repaymentMode" to oneOf("repaymentMode", "minimum", "installment"),
                "minimumRatio" to optional("minimumRatio")?.let { parsed("minimumRatio") { require(BigDecimal(it).signum() >= 0) } },
                "installmentCount" to optional("installmentCount")?.let { count("installmentCount") })
            "installment" -> listOf("loanId" to need("loanId"), "number" to count("number"),
                "dueOn" to parsed("dueOn", LocalDate::parse), "amountDueMinor" to count("amountDueMinor"))
            else -> listOf("installmentId" to need("installmentId"), "amountMinor" to count("amountMinor"),
                "occurredAt" to parsed("occurredAt", Instant::parse), "note" to values.string("note"))
        }
        return JsonObject(fields.mapNotNull { (name, value) -> value?.let { name to JsonPrimitive(it) } }.toMap())
    }
}
