/*
 * Saves the ledger captured at construction through the given Sync.
 */
package cyber.leger

internal class ResolveSaveAction(
    private val active: Sync,
    private val result: Ledger
) {
    suspend operator fun invoke(token: String) {
        active.save(result)
    }
}
