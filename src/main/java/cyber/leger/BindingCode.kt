/*
 * A serializable pair of a binding code and its expiry string.
 */
package cyber.leger

import kotlinx.serialization.Serializable

@Serializable
data class BindingCode(
    val bindingCode: String,
    val expiresAt: String,
)
