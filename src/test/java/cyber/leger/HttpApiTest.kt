/*
 * Exercises the app's HttpApi against the running host reached through Host, one test per call
 * family: sessions, ledger writes, and binding. Each test signs up a fresh email, so no test
 * depends on another's accounts or ledger. The code helper runs one suspending call, requires it
 * to throw ApiError, and returns only its code, so each failure check is a single string
 * comparison.
 */
package cyber.leger

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's HttpApi against the ledger stand-in, one test per call family. */
class HttpApiTest {
    /**
     * Host.api is the same client in every test; the fresh emails, not separate clients, keep the
     * tests apart.
     */
    private val api = Host.api
    /**
     * assertThrows fails the test if the block returns normally or throws anything but ApiError;
     * runBlocking lets a suspending call run inside its plain lambda.
     */
    private fun code(block: suspend () -> Unit) = assertThrows(ApiError::class.java) { runBlocking { block() } }.code
    /**
     * Builds an expense "put" for entry id with a fixed occurredAt; base null means a create, and
     * amount is the minor-unit string, e.g. "100".
     */
    private fun entry(id: String, base: String?, amount: String) = Operation(newId(), "entry", id, "put", base,
        JsonObject(mapOf("direction" to JsonPrimitive("expense"), "amountMinor" to JsonPrimitive(amount), "occurredAt" to JsonPrimitive("2026-01-02T03:04:05Z"))))

    @Test
    fun sessions() = runBlocking<Unit> {
        val other = Host.newEmail()
        // The challenge and emailed code are genuine, so PASSWORD_INVALID here can only come from
        // the password "short" itself.
        assertEquals("PASSWORD_INVALID", code { api.setPassword(api.requestEmailCode(other).challengeId, other, Host.emailCode(other), "short") })
        val email = Host.newEmail()
        val first = Host.account(email, "password123")
        assertEquals(email, api.account(first.accessToken).email)
        assertEquals("PASSWORD_CREDENTIALS_INVALID", code { api.passwordSession(email, "password124") })
        // A refresh token from a password session must renew it, and the renewed session carries a
        // refresh token of its own.
        val renewed = api.refresh(api.passwordSession(email, "password123").refreshToken!!)
        // logout ends the access token; the refresh token is revoked as a separate call and only
        // then refuses to renew.
        api.logout(renewed.accessToken)
        assertEquals("SESSION_INVALID", code { api.account(renewed.accessToken) })
        api.revokeRefresh(renewed.refreshToken!!)
        assertEquals("SESSION_INVALID", code { api.refresh(renewed.refreshToken!!) })
    }

    @Test
    fun ledgerVersionsAndConflicts() = runBlocking<Unit> {
        val token = Host.account(Host.newEmail(), "password123").accessToken
        val start = api.snapshot(token).cursor
        // A create with base null yields exactly one change, and kind comes back as ordinary
        // although the put sent no kind.
        val created = api.operate(token, entry("e", null, "100")).changes.single()
        assertEquals("ordinary", created.value("kind"))
        // A second create of the same key conflicts; the error carries the server's record at the
        // version just made and the submitted amount 200, so both sides can be shown.
        val conflict = assertThrows(ApiError::class.java) { runBlocking { api.operate(token, entry("e", null, "200")) } }
        assertEquals("VERSION_CONFLICT", conflict.code)
        assertEquals(created.version, conflict.versions!!.server.single().version)
        assertEquals("200", conflict.versions!!.submitted.single().value("amountMinor"))
        // A negative amount fails as INVALID_REQUEST.
        assertEquals("INVALID_REQUEST", code { api.operate(token, entry("f", null, "-5")) })
        // Only the one accepted write appears after start, and the page cursor equals its last
        // group's cursor.
        val page = api.changes(token, start)
        assertEquals(listOf("entry/e"), page.groups.flatMap { it.changes }.map { it.key })
        assertEquals(page.cursor, page.groups.last().cursor)
        // A cursor carrying query syntax is refused by the client with IllegalArgumentException
        // rather than an ApiError.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { api.changes(token, "1&after=0") } }
    }

    @Test
    fun wechatBinding() = runBlocking<Unit> {
        val token = Host.account(Host.newEmail(), "password123").accessToken
        // A null proof asks for a first binding code; redeeming it at the host completes the
        // binding.
        val code = api.bindingCode(token, null)
        Host.post("/stub/wechat/redeem", """{"bindingCode":"${code.bindingCode}"}""")
        // Once bound, a request without proof is refused, and a made-up proof must fail with some
        // non-blank code.
        assertEquals("WECHAT_REPLACE_REQUIRED", code { api.bindingCode(token, null) })
        assertTrue(api.challenge(token).nonce.isNotBlank())
        assertTrue(code { api.bindingCode(token, "not-a-proof") }.isNotBlank())
    }
}
