/*
 * Immutable screen-state snapshot; since every field has a default, ScreenState() is an idle,
 * empty starting state.
 */
package cyber.leger

data class ScreenState(
    val key: String? = null,
    val ledger: Ledger = Ledger(),
    val busy: Boolean = false,
    val message: String? = null,
    val binding: BindingCode? = null,
    val loginChallenge: EmailLoginChallenge? = null,
    val syncMessage: String? = null,
    val replaceSession: Boolean = false,
    val challenge: String = "",
)
