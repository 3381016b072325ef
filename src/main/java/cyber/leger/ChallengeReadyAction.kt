/*
 * Passes the stored nonce to the onReady callback when invoked.
 */
package cyber.leger

internal class ChallengeReadyAction(
    private val onReady: (String) -> Unit,
    private val nonce: String
) {
    operator fun invoke() = onReady(nonce)
}
