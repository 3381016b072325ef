package cyber.leger

import kotlinx.serialization.Serializable

/**
 * One queued row: the [operation] to perform, plus what is known about its last try.
 */
@Serializable
data class Pending(
    val operation: Operation,

    /** Whether this operation has already been tried. */
    val attempted: Boolean = false,

    /** The versions the last try conflicted with, if it conflicted. */
    val conflict: Versions? = null,

    /** Why this operation was rejected, if it was. */
    val rejected: String? = null,

    /** The parents this operation was recorded under. */
    val parents: List<String> = emptyList(),
)
