/*
 * Drives Sync against an in-memory LedgerApi fake (Server) and an in-memory Vault (Memory), so
 * each test can build a Ledger, run or edit through Sync, and then assert on the resulting ledger,
 * the vault and the server's call log. Server appends each request it sees to calls as a string,
 * and its tokens, pages, snapshot and answer fields script the replies. Tests run in runBlocking,
 * and each assertThrows nests another runBlocking because its lambda cannot suspend.
 */
package cyber.leger

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sync's rules against a scripted server: pulls, pushes, session refresh and revocation. */
class SyncTest {
    /**
     * Builds an entry record with one amountMinor value; the tests then expect it in
     * ledger.records under the key entry/<id>.
     */
    private fun record(id: String, version: String, amount: String = "1") =
        Record("entry", id, version, false, JsonObject(mapOf("amountMinor" to JsonPrimitive(amount))))

    private class Server : LedgerApi {
        val calls = mutableListOf<String>()
        // Access tokens that account accepts; a successful refresh adds t2, so the refreshed
        // session passes while "old" keeps failing with 401.
        var tokens = mutableSetOf("t1")
        var revoked = false
        var pages = ArrayDeque<ChangePage>()
        var snapshot = Snapshot("0", emptyList())
        // Default operate reply: a group at version 9 that echoes the operation's entity, id and
        // values; tests replace it to throw conflicts and errors.
        var answer: (Operation) -> Group = { Group("9", listOf(Record(it.entity, it.id, "9", false, it.values))) }
        override suspend fun account(token: String): Account {
            calls += "account $token"
            // Revocation is checked before the token, so a revoked account gets 403 even with a
            // valid token.
            if (revoked) throw ApiError(403, "APP_ACCESS_REVOKED")
            if (token !in tokens) throw ApiError(401, "SESSION_INVALID")
            return Account("u", "a", "leger-apk", "2030-01-01T00:00:00Z", "u@example.com")
        }
        override suspend fun snapshot(token: String) = snapshot.also { calls += "snapshot" }
        override suspend fun changes(token: String, after: String): ChangePage {
            calls += "changes $after"
            // Once the scripted pages are used up, it answers with an empty page that keeps the
            // cursor at after and reports no more.
            return pages.removeFirstOrNull() ?: ChangePage(after, emptyList(), false)
        }
        override suspend fun operate(token: String, operation: Operation) = answer(operation).also { calls += "operate ${operation.key}" }
        override suspend fun refresh(token: String): PlatformSession {
            if (token != "r1") throw ApiError(401, "SESSION_INVALID")
            tokens += "t2"
            return PlatformSession("t2", refreshToken = "r2")
        }
    }

    private class Memory : Vault {
        val saved = mutableMapOf<String, Ledger>()
        override fun load(key: String) = saved[key]
        override fun save(key: String, ledger: Ledger) { saved[key] = ledger }
    }

    /**
     * Every Sync here uses the vault key a/u, which the refresh test reads back from Memory.saved.
     */
    private fun sync(server: Server, ledger: Ledger, vault: Vault = Memory()) = Sync(server, vault, "a/u", ledger)

    @Test
    fun pullsPagesFromTheCursorAndFallsBackToASnapshot() = runBlocking {
        val server = Server()
        // The first page reports hasMore and the second does not. The test expects changes to be
        // asked after 4, 5 and 6, that is, from each page's cursor, and the call after 6 gets the
        // empty default page.
        server.pages += ChangePage("5", listOf(Group("5", listOf(record("x", "5")))), true)
        server.pages += ChangePage("6", listOf(Group("6", listOf(record("y", "6")))), false)
        val local = sync(server, Ledger(token = "t1", cursor = "4"))
        local.run()
        assertEquals(setOf("entry/x", "entry/y"), local.ledger.records.keys)
        assertEquals("6", local.ledger.cursor)
        assertTrue(server.calls.containsAll(listOf("changes 4", "changes 5", "changes 6")))

        val fresh = Server().apply { snapshot = Snapshot("3", listOf(record("z", "3"))) }
        // This ledger has no cursor, so the test expects the snapshot's cursor 3 and only its
        // record.
        val reset = sync(fresh, Ledger(token = "t1"))
        reset.run()
        assertEquals("3", reset.ledger.cursor)
        assertEquals(setOf("entry/z"), reset.ledger.records.keys)

        // Delegates to fresh but answers every changes call with 409 CURSOR_AHEAD. With the local
        // cursor at 99, the test expects the local entry/gone to be replaced by the snapshot's
        // entry/z.
        val ahead = object : LedgerApi by fresh {
            override suspend fun changes(token: String, after: String): ChangePage = throw ApiError(409, "CURSOR_AHEAD")
        }
        val behind = Sync(ahead, Memory(), "a/u", Ledger(token = "t1", cursor = "99", records = mapOf("entry/gone" to record("gone", "1"))))
        behind.run()
        assertEquals(setOf("entry/z"), behind.ledger.records.keys)
    }

    @Test
    fun pushesTheQueueAndKeepsConflictsAndRejectionsForThePerson() = runBlocking {
        val server = Server()
        val start = Ledger(token = "t1", cursor = "1", records = mapOf("entry/c" to record("c", "1")))
            .enqueue("entry", "ok", JsonObject(mapOf("amountMinor" to JsonPrimitive("5"))))
            .enqueue("entry", "c", JsonObject(mapOf("amountMinor" to JsonPrimitive("6"))))
            .enqueue("entry", "bad", JsonObject(mapOf("amountMinor" to JsonPrimitive("-1"))))
        // The conflict carries Versions(server, submitted): the server holds version 8 with amount
        // 80. The test expects that server value to land in records while the item stays queued
        // with the conflict attached.
        server.answer = { op ->
            when (op.id) {
                "c" -> throw ApiError(409, "VERSION_CONFLICT", Versions(listOf(record("c", "8", "80")), listOf(record("c", "1", "6"))))
                "bad" -> throw ApiError(400, "INVALID_REQUEST")
                else -> Group("9", listOf(Record(op.entity, op.id, "9", false, op.values)))
            }
        }
        val local = sync(server, start)
        local.run()
        assertEquals("9", local.ledger.records.getValue("entry/ok").version)
        assertEquals("80", local.ledger.records.getValue("entry/c").value("amountMinor"))
        // Destructuring into exactly two items expects the accepted "ok" operation to leave the
        // queue, and the conflict and the rejection to remain in enqueue order.
        val (conflict, rejected) = local.ledger.queue
        assertEquals("8", conflict.conflict!!.server.single().version)
        assertEquals("INVALID_REQUEST", rejected.rejected)

        // Session and server errors end the run and leave the queue as it was.
        val down = Server().apply { answer = { throw ApiError(503, "HTTP_503") } }
        // Operate fails with 503. The test expects run to throw and the single queued item to be
        // marked attempted but not rejected.
        val waiting = sync(down, Ledger(token = "t1", cursor = "1").enqueue("entry", "w", JsonObject(mapOf("amountMinor" to JsonPrimitive("1")))))
        assertThrows(ApiError::class.java) { runBlocking { waiting.run() } }
        assertTrue(waiting.ledger.queue.single().let { it.attempted && it.rejected == null })
    }

    @Test
    fun anInvalidSessionIsRefreshedOnceAndARevocationLocksTheLedger() = runBlocking {
        val server = Server()
        val vault = Memory()
        // "old" is not an accepted token, so account fails with 401. The test expects one refresh
        // with r1 that yields t2, and the new refresh token r2 saved in the vault.
        val local = sync(server, Ledger(token = "old", refreshToken = "r1", cursor = "1"), vault)
        assertEquals("t2", local.authorized { it })
        assertEquals("r2", vault.saved.getValue("a/u").refreshToken)

        // The refresh token "gone" is refused, so the test expects the error to surface and the
        // stored token to be cleared.
        val expired = sync(Server(), Ledger(token = "old", refreshToken = "gone"))
        assertThrows(ApiError::class.java) { runBlocking { expired.authorized { it } } }
        assertNull(expired.ledger.token)

        // The first run after revocation fails with APP_ACCESS_REVOKED and locks the ledger.
        // Because calls is cleared in between, the second run's LEDGER_LOCKED is shown to come
        // without any server request.
        server.revoked = true
        assertEquals("APP_ACCESS_REVOKED", assertThrows(ApiError::class.java) { runBlocking { local.run() } }.code)
        assertTrue(local.ledger.locked)
        server.calls.clear()
        assertEquals("LEDGER_LOCKED", assertThrows(ApiError::class.java) { runBlocking { local.run() } }.code)
        assertTrue(server.calls.isEmpty())
    }

    @Test
    fun entryEditsWorkOfflineWhileOtherEditsNeedTheSession() = runBlocking {
        // With no accepted tokens, an entry edit still queues without a call, while a loan edit
        // throws. An entry edit whose base record has version 3, when no such record is stored,
        // gives FORM_STALE.
        val server = Server().apply { tokens.clear() }
        val local = sync(server, Ledger())
        local.edit("entry", "e", null, JsonObject(mapOf("amountMinor" to JsonPrimitive("1"))))
        assertEquals(1, local.ledger.queue.size)
        assertTrue(server.calls.isEmpty())
        assertThrows(ApiError::class.java) { runBlocking { local.edit("loan", "l", null, JsonObject(emptyMap())) } }
        assertEquals("FORM_STALE", assertThrows(ApiError::class.java) {
            runBlocking { local.edit("entry", "e", record("e", "3"), JsonObject(emptyMap())) }
        }.code)
    }
}
