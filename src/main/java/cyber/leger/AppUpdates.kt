/*
 * Downloads and checks the latest Android release manifest. fetchAppRelease reads at most 16,384
 * bytes from baseUrl's latest.json and passes the text, with the same baseUrl, to parseAppRelease.
 * Any failed check throws, so no partly checked release is returned.
 */
package cyber.leger

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import javax.net.ssl.HttpsURLConnection

fun parseAppRelease(body: String, baseUrl: String): AppRelease {
    require(body.length <= 16_384)
    val release = wire.decodeFromString(AppRelease.serializer(), body)
    require(release.versionCode > 0)
    require(release.versionName.isNotBlank() && release.versionName.length <= 80)
    require(release.releaseNotes.length <= 4_000 && release.downloadUrl.length <= 2_048)
    val origin = URI(baseUrl)
    val download = URI(release.downloadUrl)
    require(download.scheme == "https" && download.host != null)
    require(download.host.equals(origin.host, ignoreCase = true))
    require((download.port.takeIf { it != -1 } ?: 443) == (origin.port.takeIf { it != -1 } ?: 443))
    require(download.rawUserInfo == null && download.rawQuery == null && download.rawFragment == null)
    val path = download.rawPath // URI.path would decode %2F/%2E before Regex checks it.
    val prefix = "/android/releases/${release.versionCode}/"
    // The file name cannot start with a dot or contain a slash, and it must sit directly under
    // this versionCode's folder, e.g. /android/releases/42/app.apk.
    require(Regex("$prefix[A-Za-z0-9_-][A-Za-z0-9._-]*\\.apk").matches(path))
    return release
}

fun fetchAppRelease(baseUrl: String): AppRelease {
    val connection = (URI("${baseUrl.trimEnd('/')}/android/latest.json").toURL().openConnection() as HttpsURLConnection)
    try {
        connection.connectTimeout = 6_000
        connection.readTimeout = 8_000
        // Redirects are not followed, so a reply such as 302 fails the HTTP 200 check below.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        check(connection.responseCode == HttpURLConnection.HTTP_OK)
        val body = connection.inputStream.use { input ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4_096)
            while (true) {
                val len = input.read(buffer)
                if (len == -1) break
                // The size is checked before each write, so a body of exactly 16,384 bytes passes
                // and one more byte throws.
                require(output.size() + len <= 16_384)
                output.write(buffer, 0, len)
            }
            output.toString(Charsets.UTF_8.name())
        }
        return parseAppRelease(body, baseUrl)
    } finally {
        connection.disconnect()
    }
}
