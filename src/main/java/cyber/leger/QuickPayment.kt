/*
 * Serializable payment read from a screenshot: the amount in minor units and its direction.
 */
package cyber.leger

import kotlinx.serialization.Serializable

@Serializable
data class QuickPayment(val amountMinor: Long, val direction: String)
