/*
 * Serializable page bundling a cursor string, a list of groups and a hasMore flag.
 */
package cyber.leger

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization requires Group to be serializable too for this class to compile.
 */
@Serializable
data class ChangePage(val cursor: String, val groups: List<Group>, val hasMore: Boolean)
