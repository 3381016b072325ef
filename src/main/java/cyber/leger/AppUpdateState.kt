/*
 * Holds update-check progress, an optional found release and a message.
 */
package cyber.leger

data class AppUpdateState(
    val checking: Boolean = false,
    val release: AppRelease? = null,
    val message: String? = null,
)
