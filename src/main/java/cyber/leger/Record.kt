/*
 * Serializable entity record with optional JSON field values read as text.
 */
package cyber.leger

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class Record(
    val entity: String,
    val id: String,
    val version: String?,
    val deleted: Boolean,
    val values: JsonObject? = null
) {
    /**
     * For example, entity "invoice" and id "7" give "invoice/7".
     */
    val key: String get() = "$entity/$id"

    /**
     * An absent field, absent values or JSON null gives ""; an object or array field makes
     * jsonPrimitive throw.
     */
    fun value(name: String): String = values?.get(name)?.jsonPrimitive?.contentOrNull.orEmpty()
}
