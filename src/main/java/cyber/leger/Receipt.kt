/*
 * Serializable reply to an operation: the group of records the server wrote for it.
 */
package cyber.leger

import kotlinx.serialization.Serializable

@Serializable
data class Receipt(val group: Group)
