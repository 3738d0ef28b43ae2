/*
 * A null layout reports zero height and zero lines.
 */
package com.dalnerel.quoteofday.card

import android.text.StaticLayout

class TextBlock(val layout: StaticLayout?, val sizePx: Float) {
    val height = layout?.height?.toFloat() ?: 0f
    val measuredLines = layout?.lineCount ?: 0
}
