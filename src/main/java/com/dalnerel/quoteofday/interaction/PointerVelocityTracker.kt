package com.dalnerel.quoteofday.interaction

/**
 * Estimates the velocity of a timestamped drag from buffered pointer samples, as the difference
 * between the newest sample and an older one about 0.1 s back.
 */
class PointerVelocityTracker {
    private class Sample(val x: Float, val y: Float, val timeSeconds: Double)

    /**
     * push caps the buffer at POINTER_BUFFER_LIMIT, dropping the oldest sample first.
     */
    private val samples = ArrayList<Sample>(GestureConstants.POINTER_BUFFER_LIMIT)

    /** Records one sample; the oldest slides off the buffer past the limit. */
    fun push(x: Float, y: Float, timeSeconds: Double) {
        samples.add(Sample(x, y, timeSeconds))
        if (samples.size > GestureConstants.POINTER_BUFFER_LIMIT) {
            samples.removeAt(0)
        }
    }

    fun reset() {
        samples.clear()
    }

    /**
     * The drag velocity in units per second, measured from the first sample more than 0.1 s older
     * than the newest one (or the oldest buffered sample). Zero when fewer than two samples are
     * buffered or no time has passed.
     */
    fun velocity(): Velocity {
        if (samples.size < 2) return Velocity.ZERO

        val newest = samples.last()
        var first = samples.lastIndex
        // Walks back to the first sample more than 0.1 s older than the newest. Example: x 60 at
        // 0.08 s and x 120 at 0.20 s give 500 units/s.
        while (first > 0 && newest.timeSeconds - samples[first].timeSeconds <= 0.1) {
            first--
        }
        val oldest = samples[first]
        val dt = newest.timeSeconds - oldest.timeSeconds
        // Identical timestamps, or ones running backwards, give zero instead of dividing by zero
        // or a negative time.
        if (dt <= 0.0) return Velocity.ZERO

        return Velocity(
            ((newest.x - oldest.x) / dt).toFloat(),
            ((newest.y - oldest.y) / dt).toFloat(),
        )
    }
}
