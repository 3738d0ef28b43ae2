/*
 * Holds a colour as three 0..1 channels, packs them into an opaque ARGB int or reads one back, and
 * computes relative luminance from linearised channels.
 */
package com.dalnerel.quoteofday.card

import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

data class Rgb(val red: Double, val green: Double, val blue: Double) {
    val argb: Int
        get() =
            (0xff shl 24) or
            (quantizedByte(red) shl 16) or
            (quantizedByte(green) shl 8) or
            quantizedByte(blue)

    val relativeLuminance: Double
        get() = 0.2126 * linear(red) + 0.7152 * linear(green) + 0.0722 * linear(blue)

    private fun linear(value: Double) =
        if (value <= 0.04045) value / 12.92
        else ((value + 0.055) / 1.055).pow(2.4)

    companion object {
        // The alpha byte is dropped. Each channel byte is divided by 255.
        fun of(argb: Int) = Rgb(
            red = ((argb shr 16) and 0xff) / 255.0,
            green = ((argb shr 8) and 0xff) / 255.0,
            blue = (argb and 0xff) / 255.0,
        )

        // Clamps before scaling, so 1.2 becomes 255 and -0.1 becomes 0.
        fun quantizedByte(value: Double) = (min(1.0, max(0.0, value)) * 255).roundToInt()
    }
}
