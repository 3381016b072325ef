/*
 * Saves an edit of one entity record through the current session, then flags a deferred sync and
 * reports success on the main thread.
 */
package cyber.leger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

internal class EditAction(
    private val account: String,
    private val model: LedgerModel,
    private val entity: String,
    private val id: String,
    private val seen: Record?,
    private val values: JsonObject?,
    private val onSaved: () -> Unit
) {
    suspend operator fun invoke() {
        // Throws IllegalStateException if the model key no longer equals the account.
        check(account == model.mutable.value.key)
        model.current().edit(entity, id, seen, values)
        // The sync is only flagged here, and RunFinishAction starts it after the busy flag clears.
        model.syncAfterOperation = true
        // onSaved runs on the main dispatcher and is never reached if edit throws.
        withContext(Dispatchers.Main) {
            EditSavedAction(onSaved)()
        }
    }
}
