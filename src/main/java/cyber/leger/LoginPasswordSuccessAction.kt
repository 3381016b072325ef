/*
 * Forwards invocation to the onSuccess callback supplied at construction.
 */
package cyber.leger

internal class LoginPasswordSuccessAction(
    private val onSuccess: () -> Unit
) {
    operator fun invoke() = onSuccess()
}
