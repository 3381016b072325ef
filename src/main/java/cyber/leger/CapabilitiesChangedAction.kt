/*
 * Responds to changed capabilities by syncing the model right away.
 */
package cyber.leger

internal class CapabilitiesChangedAction(
    private val model: LedgerModel
) {
    suspend operator fun invoke() {
        model.sync()
    }
}
