package com.dalnerel.quoteofday.interaction

/**
 * One addressed region: an axis-aligned rect over the screen coordinates, owning a scope.
 */
data class GestureRegion(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    val scope: GestureScope,
) {
    /**
     * Edges are inclusive, so a point on a shared edge matches both rects and table order decides.
     */
    fun contains(x: Float, y: Float): Boolean =
        x in left..right && y in top..bottom
}
