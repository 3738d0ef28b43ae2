package com.dalnerel.quoteofday.interaction

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Chooses the settle page for a scroll position and its release velocity. `position` runs from `0`
 * to `(count - 1) * pitch`; the returned index is the nearest page to the projected rest position.
 */
object SnapMotion {
    data class Decision(val index: Int, val velocity: Float)

    fun decide(position: Float, velocity: Float, pitch: Float, count: Int): Decision {
        /**
         * A non-positive pitch or count settles at page 0 with no velocity.
         */
        if (pitch <= 0f || count <= 0) return Decision(0, 0f)

        val v = velocity.coerceIn(
            -GestureConstants.FLING_VELOCITY_CLAMP,
            GestureConstants.FLING_VELOCITY_CLAMP,
        )
        val last = count - 1
        /**
         * Clamping before projection stops overscroll from shifting the index; the result is
         * clamped again below.
         */
        val clamped = position.coerceIn(0f, last * pitch)

        /**
         * Example: pitch 44, position 30, 400 px/s gives 30 + 0.4 / 0.002, about 230, which clamps
         * to the last page.
         */
        val target = if (abs(v) < GestureConstants.FLING_MIN_VELOCITY) {
            // Sub-threshold release: the position alone decides.
            clamped
        } else {
            // Rest distance of a velocity (per ms) decaying by SNAP_DECAY_RATE_PER_MS each ms:
            // v / (1 - rate), with 0.0019999743f being 1f - 0.998f in f32.
            clamped + (v / 1000f) / 0.0019999743f
        }
        /**
         * roundToInt rounds halves up, so a target exactly midway picks the higher page.
         */
        val index = (target / pitch).roundToInt().coerceIn(0, last)
        return Decision(index, v)
    }
}
