/*
 * Describes one serializable change to a record, identified by its entity and id.
 */
package cyber.leger

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Operation(
    val operationId: String,
    val entity: String,
    val id: String,
    val action: String,
    val baseVersion: String?,
    val values: JsonObject? = null,
) {
    /**
     * Joins entity and id with a slash, so entity "loan" and id "7" give "loan/7".
     */
    val key get() = "$entity/$id"
}
