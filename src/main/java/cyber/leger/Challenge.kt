/*
 * Serializable holder for a single nonce string, encoded and decoded through
 * kotlinx.serialization.
 */
package cyber.leger

import kotlinx.serialization.Serializable

@Serializable
data class Challenge(val nonce: String)
