/*
 * Binds the proof through the current session's authorized call, which receives
 * BindingProofAction's invoke as its token callback.
 */
package cyber.leger

internal class BindingAction(
    private val account: String?,
    private val model: LedgerModel,
    private val proof: String?
) {
    suspend operator fun invoke() {
        // A null account skips the check, and a mismatch with the model key throws
        // IllegalStateException.
        check(account == null || account == model.mutable.value.key)
        model.current().authorized(BindingProofAction(model, proof)::invoke)
    }
}
