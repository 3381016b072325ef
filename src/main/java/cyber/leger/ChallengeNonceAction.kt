/*
 * Requests a challenge from the API with the given token and returns only its nonce.
 */
package cyber.leger

internal class ChallengeNonceAction(
    private val model: LedgerModel
) {
    suspend operator fun invoke(token: String): String =
        model.api.challenge(token).nonce
}
