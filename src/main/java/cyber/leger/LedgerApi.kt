/*
 * Declares the suspending calls a ledger client makes, each taking a session token.
 */
package cyber.leger

interface LedgerApi {
    suspend fun account(token: String): Account
    suspend fun snapshot(token: String): Snapshot

    suspend fun changes(
        token: String,
        after: String,
    ): ChangePage

    suspend fun operate(
        token: String,
        operation: Operation,
    ): Group

    /**
     * Without an override, refresh fails as an invalid session.
     */
    suspend fun refresh(token: String): PlatformSession = throw ApiError(401, "SESSION_INVALID")
}
