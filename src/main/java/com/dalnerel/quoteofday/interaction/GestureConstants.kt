package com.dalnerel.quoteofday.interaction

/**
 * Shared constants of the gesture pipeline.
 */
object GestureConstants {
    /** Touch slop in dp — the axis-resolution threshold. */
    const val TOUCH_SLOP_DP: Float = 10f

    /** Release velocity below this magnitude settles by position alone instead of projecting a fling. */
    const val FLING_MIN_VELOCITY: Float = 80f

    /** Time span, in ms, the velocity estimate looks back over. */
    const val VELOCITY_WINDOW_MS: Double = 100.0

    /** Maximum number of buffered pointer samples. */
    const val POINTER_BUFFER_LIMIT: Int = 20

    /** Default range and coefficient of the rubber-band curve. */
    const val RUBBER_RANGE: Float = 200f
    /**
     * Also the rubber curve's initial slope. With RUBBER_RANGE 200, an overpull of 100 maps to 200
     * * 55 / 255, about 43, and output stays below 200.
     */
    const val RUBBER_COEFFICIENT: Float = 0.55f

    /** Per-millisecond velocity decay the fling projection assumes. */
    const val SNAP_DECAY_RATE_PER_MS: Float = 0.998f

    /** Factor applied to the release velocity for bounce settles. */
    const val BOUNCE_VELOCITY_SCALE: Float = 0.2f

    /** Release velocities are clamped to this magnitude. */
    const val FLING_VELOCITY_CLAMP: Float = 4000f
}
