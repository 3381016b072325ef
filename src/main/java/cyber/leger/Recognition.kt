/*
 * Serializable wrapper holding one optional QuickPayment, usable only inside this file.
 */
package cyber.leger

import kotlinx.serialization.Serializable

@Serializable
private data class Recognition(val payment: QuickPayment?)
