/*
 * Immutable holder that pairs an android.graphics.RectF with a CardTextRole; it has no behavior of
 * its own.
 */
package com.dalnerel.quoteofday.card

import android.graphics.RectF

class AlmanacBackdrop(
    val rect: RectF,
    val role: CardTextRole,
)
