package cyber.leger

import kotlinx.serialization.Serializable

/** The serialized shape of a stored platform session. */
@Serializable
data class PlatformSession(
    val accessToken: String,
    val oidcSubject: String? = null,
    val refreshToken: String? = null,
)
