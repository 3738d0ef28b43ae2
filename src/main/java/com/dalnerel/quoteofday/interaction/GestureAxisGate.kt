package com.dalnerel.quoteofday.interaction

import kotlin.math.abs

/**
 * Latches the drag axis once the movement reaches [thresholdPx] on either axis, and holds it until
 * [reset].
 */
class GestureAxisGate(private val thresholdPx: Float = 10f) {
    /** The axis locked for the current gesture, or null while still undecided. */
    var axis: DragAxis? = null
        private set

    /**
     * Returns the axis at the moment it locks; null below the threshold and on every call after locking.
     */
    fun update(dx: Float, dy: Float): DragAxis? {
        // Latched: later movement in either direction cannot change the axis until reset.
        if (axis != null) return null
        // The larger component is tested, not the diagonal length, so a 9×9 move stays undecided
        // at 10.
        if (maxOf(abs(dx), abs(dy)) < thresholdPx) return null

        axis = if (abs(dx) > abs(dy)) DragAxis.HORIZONTAL else DragAxis.VERTICAL
        return axis
    }

    /** Clears the locked axis for a new gesture. */
    fun reset() { axis = null }
}
