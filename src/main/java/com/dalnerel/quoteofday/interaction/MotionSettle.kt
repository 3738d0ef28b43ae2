package com.dalnerel.quoteofday.interaction

/**
 * A release settle request: where the value should land and the velocity it should start from.
 * The preset selects between the SNAP and BOUNCE curves in [SpringMotion].
 */
data class MotionSettle(
    val target: Float,
    val velocity: Float,
    val preset: MotionPreset,
)
