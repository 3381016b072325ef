/*
 * Pairs an email address with the code issued for it and a resend time.
 */
package cyber.leger

data class EmailLoginChallenge(val email: String, val code: EmailCode, val resendAt: Long)
