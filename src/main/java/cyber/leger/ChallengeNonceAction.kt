/*
 * Requests a challenge from the API for the given value and returns only its nonce.
 */
package cyber.leger

internal class ChallengeNonceAction(
    private val model: LedgerModel
) {
    suspend operator fun invoke(it: String): String =
        model.api.challenge(it).nonce
}
