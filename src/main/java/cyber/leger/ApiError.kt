/*
 * Exception carrying a status and code; revocation means 403 with one of two codes.
 */
package cyber.leger

class ApiError(
    val status: Int,
    val code: String,
    val versions: Versions? = null,
) : Exception(code) {
    val revocation: Boolean
        get() = status == 403 && code in setOf("ACCOUNT_DISABLED", "APP_ACCESS_REVOKED")
}
