/*
 * Requests an emailed login code for the normalized address and records the challenge in model
 * state.
 */
package cyber.leger

import android.os.SystemClock

internal class RequestLoginCodeAction(
    private val email: String,
    private val model: LedgerModel
) {
    suspend operator fun invoke() {
        val normalized = loginEmail(email)
        val code = model.api.requestEmailCode(normalized)
        // The resend deadline uses the elapsedRealtime clock, so resendAfterSeconds 30 at 5000 ms
        // gives 35000.
        model.mutable.value = model.mutable.value.copy(
            loginChallenge = EmailLoginChallenge(normalized, code, SystemClock.elapsedRealtime() + code.resendAfterSeconds * 1000L)
        )
    }
}
