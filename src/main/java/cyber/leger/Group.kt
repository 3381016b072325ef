/*
 * Serializable data holder pairing a cursor string with a list of Record changes.
 */
package cyber.leger

import kotlinx.serialization.Serializable

@Serializable
data class Group(
    val cursor: String,
    val changes: List<Record>
)
