/*
 * Serializable pair of record lists, one named server, one named submitted.
 */
package cyber.leger

import kotlinx.serialization.Serializable

@Serializable
data class Versions(
    val server: List<Record>,
    val submitted: List<Record>,
)
