/*
 * Chooses the waiting message: READY_SOON below 20 seconds elapsed, and SLOW from exactly 20,000
 * ms on.
 */
package com.dalnerel.quoteofday.designsystem

object LoadingCopy {
    const val READY_SOON = "准备中，请稍后"

    const val SLOW = "准备有点慢，请晚点来看"

    const val SLOW_AFTER_MS = 20_000L

    fun waiting(elapsedMillis: Long): String = if (elapsedMillis >= SLOW_AFTER_MS) {
        SLOW
    } else {
        READY_SOON
    }
}
