/*
 * Serializable release description; newerThan is strictly greater, so code 5 against installed 5
 * is false.
 */
package cyber.leger

import kotlinx.serialization.Serializable

@Serializable
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val releaseNotes: String,
) {
    fun newerThan(installedVersion: Int): Boolean = versionCode > installedVersion
}
