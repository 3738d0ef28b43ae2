package com.dalnerel.quoteofday.interaction

import kotlin.math.abs
import kotlin.math.sign

/**
 * The theme swipe over three positions, with the current theme in the middle.
 */
object ThemeSwipeModel {
    /** Drag travel that switches the theme. */
    const val switchDistance: Float = 44f

    /** Follows the drag up to [switchDistance] and rubber-bands beyond it. */
    fun dragPosition(translation: Float): Float =
        if (abs(translation) <= switchDistance) translation
        else sign(translation) *
            (switchDistance + RubberBand.rubber(abs(translation) - switchDistance, switchDistance))

    /**
     * Settles from the drag translation. Returns the theme step (-1, 0 or 1) and the settle: past
     * [switchDistance] the theme switches and the drag bounces home; otherwise position and velocity
     * snap to one of the three positions.
     */
    fun settle(translation: Float, velocity: Float): Pair<Int, MotionSettle> {
        // Switching needs strictly more than 44; exactly 44 falls through to the snap.
        if (abs(translation) > switchDistance) {
            // A leftward drag (negative) steps the theme forward, a rightward one back.
            val direction = if (translation < 0f) 1 else -1
            return direction to MotionSettle(0f, velocity * GestureConstants.BOUNCE_VELOCITY_SCALE, MotionPreset.BOUNCE)
        }
        // Shifts translation from [-44, 44] into [0, 88]: three positions 44 apart.
        val decision = SnapMotion.decide(
            position = translation + switchDistance,
            velocity = velocity,
            pitch = switchDistance,
            count = 3,
        )
        // Index 0 maps to step 1, 1 to 0 and 2 to -1; the target stays 0, back at the middle.
        return 1 - decision.index to MotionSettle(0f, decision.velocity, MotionPreset.SNAP)
    }
}
