/*
 * Wraps the onSaved callback so it can be run as an action.
 */
package cyber.leger

internal class EditSavedAction(
    private val onSaved: () -> Unit
) {
    operator fun invoke() {
        onSaved()
    }
}
