package com.dalnerel.quoteofday.interaction

import androidx.compose.animation.core.FloatSpringSpec
import androidx.compose.animation.core.Spring

/**
 * Spring specs for the settle presets: SNAP is a stiff critically damped spring
 * `(dampingRatio 1f, stiffness 1500f)`; BOUNCE a softer critically damped one
 * `(dampingRatio 1f, stiffness 200f)`.
 */
object SpringMotion {
    /**
     * Both presets are critically damped and never overshoot; BOUNCE differs only by lower
     * stiffness, so it settles slower.
     */
    fun spec(preset: MotionPreset): FloatSpringSpec = when (preset) {
        MotionPreset.SNAP -> FloatSpringSpec(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 1500f)
        MotionPreset.BOUNCE -> FloatSpringSpec(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 200f)
    }
}
