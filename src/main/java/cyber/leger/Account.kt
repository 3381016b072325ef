/*
 * Holds a serializable account record; key joins them as appId/userId, e.g. "a/u".
 */
package cyber.leger

import kotlinx.serialization.Serializable

@Serializable
data class Account(
    val userId: String,
    val appId: String,
    val clientId: String,
    val expiresAt: String,
    val email: String? = null,
) {
    val key: String get() = "$appId/$userId"
}
