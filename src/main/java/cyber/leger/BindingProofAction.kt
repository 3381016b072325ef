/*
 * Fetches a binding code for a token and the held proof, then stores it in model state.
 */
package cyber.leger

internal class BindingProofAction(
    private val model: LedgerModel,
    private val proof: String?
) {
    suspend operator fun invoke(token: String) {
        model.mutable.value = model.mutable.value.copy(binding = model.api.bindingCode(token, proof))
    }
}
