/*
 * Clears the busy flag after an operation and then starts any sync deferred during it.
 */
package cyber.leger

import kotlinx.coroutines.flow.update

internal class RunFinishAction(
    private val model: LedgerModel
) {
    suspend operator fun invoke() {
        model.mutable.update { it.copy(busy = false) }
        // A sync requested while the operation ran is started only now
        if (model.syncAfterOperation) {
            // The flag is cleared before syncing so a later finish does not sync again.
            model.syncAfterOperation = false
            model.sync()
        }
    }
}
