/*
 * Serializable description of an emailed login code: its challenge id, expiry and resend delay.
 */
package cyber.leger

import kotlinx.serialization.Serializable

@Serializable
data class EmailCode(val challengeId: String, val expiresAt: String, val resendAfterSeconds: Int)
