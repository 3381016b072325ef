/*
 * Keeps a local Ledger in step with a remote LedgerApi. Edits are queued locally, then run
 * authenticates, pulls server changes, pushes queued operations one at a time and pulls again.
 * Every state change goes through save, so the vault, the in-memory ledger and onSave always see
 * the same value. pull follows change pages from the stored cursor and falls back to a full
 * snapshot when there is no cursor or the server reports CURSOR_AHEAD.
 */
package cyber.leger

import kotlinx.serialization.json.JsonObject

class Sync(
    private val api: LedgerApi,
    private val vault: Vault,
    private val key: String,
    initial: Ledger,
    private val onSave: (Ledger) -> Unit = { _ -> },
) {
    var ledger: Ledger = initial
        private set

    fun save(value: Ledger) {
        // The vault write comes first, so if it throws, the ledger and onSave stay unchanged.
        vault.save(key, value)
        ledger = value
        onSave(value)
    }

    private fun editEnqueue(entity: String, id: String, seen: Record?, values: JsonObject?) {
        // An absent projection compared with a non-null seen record also counts as stale, so
        // nothing is queued over data the caller never saw.
        if (ledger.projection()["$entity/$id"] != seen) {
            throw ApiError(409, "FORM_STALE")
        }
        save(ledger.enqueue(entity, id, values))
    }

    suspend fun edit(entity: String, id: String, seen: Record?, values: JsonObject?) {
        // Only entry edits that carry values skip the session check; every other edit, including
        // one with null values, needs a usable token first.
        if (entity == "entry" && values != null) {
            return editEnqueue(entity, id, seen, values)
        }
        authorized {
            editEnqueue(entity, id, seen, values)
        }
    }

    // Because block runs inside the try, an ApiError from block is handled like an account
    // failure, so block may run a second time after a refresh.
    suspend fun <T> authorized(block: suspend (String) -> T): T {
        if (ledger.locked) throw ApiError(403, "LEDGER_LOCKED")
        val token = ledger.token ?: throw ApiError(401, "SESSION_INVALID")
        val failure = try {
            val account = api.account(token)
            // A key mismatch throws IllegalStateException, which is not an ApiError, so it escapes
            // without a retry.
            check(account.key == key)
            if (account.email != ledger.email && account.email != null)
                save(ledger.copy(email = account.email))
            return block(token)
        } catch (error: ApiError) {
            error
        }
        if (failure.revocation) {
            // Once locked, every later call fails at the first check without touching the network.
            save(ledger.copy(locked = true))
            throw failure
        }
        if (failure.code != "SESSION_INVALID") throw failure
        // An invalid session is retried once with a refreshed token.
        val refresh = ledger.refreshToken ?: run {
            // Clearing the token makes the next call fail with 401 locally.
            save(ledger.copy(token = null))
            throw failure
        }
        val renewed = try {
            api.refresh(refresh)
        } catch (error: ApiError) {
            // Only an invalid or revoked refresh token clears both tokens; other errors keep them
            // for a later retry.
            if (error.code == "SESSION_INVALID" || error.revocation) {
                save(
                    ledger.copy(
                        refreshToken = null,
                        token = null,
                        locked = error.revocation,
                    ),
                )
            }
            throw error
        }
        save(
            ledger.copy(
                refreshToken = renewed.refreshToken ?: refresh,
                token = renewed.accessToken,
            ),
        )
        val account = api.account(renewed.accessToken)
        check(account.key == key)
        if (account.email != null) save(ledger.copy(email = account.email))
        return block(renewed.accessToken)
    }

    suspend fun run() {
        authorized { token ->
            pull(token)
            while (true) {
                // First queued entry per key that is neither in conflict nor rejected
                // and whose parents are no longer queued.
                val keys = ledger.queue.map { it.operation.key }.toSet()
                // For a queue A(key x), B(key x), C(key y, parent x), distinctBy keeps A and C; C
                // is blocked while x is queued, so A is picked.
                val runnable = ledger.queue.distinctBy { it.operation.key }.firstOrNull { item ->
                    item.conflict == null && item.rejected == null &&
                        item.parents.none { it in keys }
                } ?: break
                // attempted is persisted before the request, so an interrupted send still leaves
                // the mark.
                val entry = if (!runnable.attempted) {
                    runnable.copy(attempted = true).also {
                        save(ledger.replace(runnable, it))
                    }
                } else {
                    runnable
                }
                val group = try {
                    api.operate(token, entry.operation)
                } catch (error: ApiError) {
                    if (error.revocation) throw error
                    // Session, rate-limit and server errors abort the whole run and leave the
                    // entry queued unchanged.
                    if (error.status == 401 || error.status == 429 || error.status >= 500)
                        throw error
                    val response = error.versions
                    if (error.code == "VERSION_CONFLICT" && response != null) {
                        // Server versions are merged into the records before the entry is marked
                        // as conflicted.
                        val accumulated = ledger.withChanges(response.server)
                        save(accumulated.replace(entry, entry.copy(conflict = response)))
                        if (entry.operation.action == "delete") {
                            val current = response.server.first { it.key == entry.operation.key }
                            // A conflicting delete whose key the server has already deleted is
                            // passed to resolve with false.
                            if (current.deleted) save(ledger.resolve(entry.operation.key, false))
                        }
                        // The conflicted entry is now skipped, so the loop moves to the next key
                        // and ends when nothing is runnable.
                        continue
                    }
                    save(ledger.replace(entry, entry.copy(rejected = error.code)))
                    continue
                }
                save(ledger.accept(entry, group))
            }
            // Pulls again to pick up changes made while the queue was being sent.
            pull(token)
        }
    }

    private suspend fun pull(token: String) {
        if (ledger.cursor == null) pullReset(token)
        var cursor = checkNotNull(ledger.cursor)
        var response = try {
            api.changes(token, cursor)
        } catch (error: ApiError) {
            if (error.code != "CURSOR_AHEAD") throw error
            return pullReset(token)
        }
        while (true) {
            if (response.groups.isNotEmpty()) {
                // Each non-empty page must end at its own cursor and move past the stored one.
                check(
                    response.cursor == response.groups.last().cursor &&
                        response.cursor != ledger.cursor,
                )
                save(
                    ledger.withChanges(response.groups.flatMap { it.changes })
                        .copy(cursor = response.cursor),
                )
            } else {
                // An empty page that still claims hasMore would loop forever, so it fails instead.
                check(!response.hasMore)
            }
            if (!response.hasMore) return
            cursor = checkNotNull(ledger.cursor)
            response = try {
                api.changes(token, cursor)
            } catch (error: ApiError) {
                if (error.code != "CURSOR_AHEAD") throw error
                return pullReset(token)
            }
        }
    }

    private suspend fun pullReset(token: String) {
        val snapshot = api.snapshot(token)
        // Records are replaced wholesale, keyed by record key, where a later duplicate key wins;
        // the queue is left as it is.
        save(
            ledger.copy(
                cursor = snapshot.cursor,
                records = snapshot.records.associateBy { it.key },
            ),
        )
    }
}
