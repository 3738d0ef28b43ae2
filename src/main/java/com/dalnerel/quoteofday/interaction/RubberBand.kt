package com.dalnerel.quoteofday.interaction

/**
 * The rubber-band curve applied to overpull magnitude.
 */
object RubberBand {
    /** Maps an overpull [distance] onto a curve that approaches [range]; zero for non-positive input. */
    fun rubber(
        distance: Float,
        range: Float = GestureConstants.RUBBER_RANGE,
        coefficient: Float = GestureConstants.RUBBER_COEFFICIENT,
    ): Float {
        if (distance <= 0f || range <= 0f || coefficient <= 0f) return 0f
        // Monotonic and strictly below range for any finite distance, so the theme swipe's extra
        // travel stays under 44.
        return range * (distance * coefficient) / (range + distance * coefficient)
    }
}
