/*
 * Serializable pairing of a cursor string with a list of records.
 */
package cyber.leger

import kotlinx.serialization.Serializable

@Serializable
data class Snapshot(
    val cursor: String,
    val records: List<Record>,
)
