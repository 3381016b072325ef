/*
 * Classifies a drag by its horizontal and vertical deltas.
 */
package cyber.leger

import kotlin.math.abs

/**
 * True when a drag counts as an inward swipe toward the edge the overlay
 * anchors to: enough horizontal travel on the inward side and that the
 * horizontal move dominates.
 */
fun inwardSwipe(right: Boolean, dx: Float, dy: Float, threshold: Float): Boolean {
    // Negates dx for a right edge so inward travel is positive: right with dx -40 gives 40.
    val inward = if (right) -dx else dx
    // A diagonal drag where abs(dx) equals abs(dy) fails.
    return inward >= threshold && abs(dx) > abs(dy)
}
