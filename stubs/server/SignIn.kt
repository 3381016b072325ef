// Stands in for the OIDC sign-in service (realm "leger") that the app's AppAuth client uses: the
// authorization-code flow with PKCE S256, issuing HS256-signed id and access tokens.
package stubs

import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

object SignIn {
    private const val CLIENT = "leger-apk"
    private const val REDIRECT = "cyber.leger:/oauth2redirect"
    private const val BASE = "/realms/leger/protocol/openid-connect"

    private class Grant(val email: String, val nonce: String?, val challenge: String, val expires: Instant)

    private val grants = HashMap<String, Grant>()
    private val secret = ByteArray(32).also(Hub.rng::nextBytes)
    private val url = Base64.getUrlEncoder().withoutPadding()

    fun install() = with(Hub) {
        // A browser would show a login page; the host names the user with login_hint instead.
        route("GET", "$BASE/auth") {
            val email = query["login_hint"]?.trim()?.lowercase()
            val challenge = query["code_challenge"]
            // Every failure here answers 400 with a JSON body. Under OAuth 2.0, when client_id and
            // redirect_uri are valid, an authorization endpoint instead reports a bad request by
            // redirecting to redirect_uri with error and state query parameters.
            if (email.isNullOrEmpty() || challenge.isNullOrEmpty() || query["client_id"] != CLIENT || query["redirect_uri"] != REDIRECT ||
                query["response_type"] != "code" || query["code_challenge_method"] != "S256"
            ) return@route StubReply(400, jsonOf("error" to "invalid_request").toString())
            val code = token()
            grants[code] = Grant(email, query["nonce"], challenge, Instant.now().plusSeconds(600))
            val state = query["state"]?.let { "&state=" + URLEncoder.encode(it, Charsets.UTF_8) }.orEmpty()
            StubReply(302, location = "$REDIRECT?code=$code$state")
        }
        route("POST", "$BASE/token") {
            val form = formOf(text)
            val grant = form["code"]?.let { grants.remove(it) }
            val verifier = MessageDigest.getInstance("SHA-256").digest(form["code_verifier"].orEmpty().toByteArray())
            // Every failure here answers invalid_grant. OAuth 2.0 instead answers a grant_type the
            // server does not support with unsupported_grant_type.
            if (form["grant_type"] != "authorization_code" || grant == null || grant.expires.isBefore(Instant.now()) ||
                form["client_id"] != CLIENT || form["redirect_uri"] != REDIRECT || url.encodeToString(verifier) != grant.challenge
            ) return@route StubReply(400, jsonOf("error" to "invalid_grant").toString())
            val user = account(grant.email)
            val now = Instant.now().epochSecond
            fun claims(type: String, vararg extra: Pair<String, Any?>) = jsonOf("iss" to "https://$host/realms/leger", "sub" to user.id,
                "aud" to CLIENT, "exp" to now + 300, "iat" to now, "typ" to type, "jti" to token(12), *extra)
            ok(jsonOf("access_token" to sign(claims("Bearer")), "token_type" to "Bearer", "expires_in" to 300,
                "id_token" to sign(claims("ID", "nonce" to grant.nonce, "auth_time" to now))))
        }
    }

    private fun mac(data: String) = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray())

    private fun sign(claims: JsonObject): String {
        val payload = JsonObject(claims.filterValues { it !is JsonNull }).toString()
        val signed = url.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + url.encodeToString(payload.toByteArray())
        return signed + "." + url.encodeToString(mac(signed))
    }

    /** Claims of a token signed here with typ "Bearer" or "ID", else null; callers check times. */
    fun verify(token: String, type: String): JsonObject? = runCatching {
        val (head, payload, signature) = token.split('.').also { require(it.size == 3) }
        require(MessageDigest.isEqual(mac("$head.$payload"), Base64.getUrlDecoder().decode(signature)))
        (Json.parseToJsonElement(Base64.getUrlDecoder().decode(payload).decodeToString()) as JsonObject).takeIf { it.string("typ") == type }
    }.getOrNull()
}
