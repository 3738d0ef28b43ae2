package com.dalnerel.quoteofday.interaction

/** A drag velocity in units per second on each axis. */
data class Velocity(val x: Float, val y: Float) {
    companion object {
        val ZERO = Velocity(0f, 0f)
    }
}
