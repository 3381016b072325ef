/*
 * What a quick entry hands the editor: the hint it shows and the payment it pre-fills, if any.
 */
package cyber.leger

data class QuickOutcome(val hint: String, val payment: QuickPayment? = null)
