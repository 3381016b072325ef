/*
 * Serializable wrapper holding one optional QuickPayment, as the recognize reply carries it.
 */
package cyber.leger

import kotlinx.serialization.Serializable

@Serializable
internal data class Recognition(val payment: QuickPayment?)
