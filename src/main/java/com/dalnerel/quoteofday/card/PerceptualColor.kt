/*
 * Converts an sRGB colour into a perceptual space made of lightness and two opposing colour axes,
 * and converts back again. The constructor decodes each channel, mixes the three into cone-like
 * responses, takes their cube roots and mixes those into lightness, a and b. Chroma and hue are
 * the polar form of a and b. mapped reverses this for a chosen lightness, chroma and hue, lowering
 * chroma until the colour fits the sRGB gamut, then encodes and rounds each channel to an 8-bit
 * step.
 */
package com.dalnerel.quoteofday.card

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cbrt
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

internal class PerceptualColor(rgb: Rgb) {
    val lightness: Double
    val a: Double
    val b: Double
    val chroma: Double get() = hypot(a, b)
    /**
     * atan2 gives -180..180 degrees, and adding 360 before the modulo keeps the result in [0,
     * 360). For example, -90 becomes 270.
     */
    val hue: Double get() = ((atan2(b, a) * 180.0 / PI) + 360.0) % 360.0

    init {
        val red = linear(rgb.red)
        val green = linear(rgb.green)
        val blue = linear(rgb.blue)
        // The cube root flattens each response so that equal steps in lightness look roughly
        // equal.
        val long = cbrt(red * 0.4122214708 + green * 0.5363325363 + blue * 0.0514459929)
        val medium = cbrt(red * 0.2119034982 + green * 0.6806995451 + blue * 0.1073969566)
        val short = cbrt(red * 0.0883024619 + green * 0.2817188376 + blue * 0.6299787005)
        lightness = long * 0.2104542553 + medium * 0.7936177850 - short * 0.0040720468
        a = long * 1.9779984951 - medium * 2.4285922050 + short * 0.4505937099
        b = long * 0.0259040371 + medium * 0.7827717662 - short * 0.8086757660
    }

    companion object {
        fun mapped(lightness: Double, chroma: Double, hue: Double): Rgb {
            // Lightness is clamped to 0..1 but hue is not. Hue only goes through cos and sin, so
            // any angle works.
            val lightness = lightness.coerceIn(0.0, 1.0)
            var low = 0.0
            // A negative chroma starts the search at 0, so the result is grey.
            var high = max(0.0, chroma)
            // Binary search for the largest chroma that stays inside the sRGB gamut.
            repeat(14) {
                val value = (low + high) / 2.0
                val (red, green, blue) = linearRgb(lightness, value, hue)
                if (red in 0.0..1.0 && green in 0.0..1.0 && blue in 0.0..1.0) low = value
                else high = value
            }
            // Only low is used, because low moves only to values whose channels all tested within
            // 0..1.
            val (red, green, blue) = linearRgb(lightness, low, hue)
            return Rgb(quantized(encoded(red)), quantized(encoded(green)), quantized(encoded(blue)))
        }

        private fun linearRgb(
            lightness: Double,
            chroma: Double,
            hue: Double,
        ): Triple<Double, Double, Double> {
            val radians = hue * PI / 180.0
            val greenRed = chroma * cos(radians)
            val blueYellow = chroma * sin(radians)
            val long = (lightness + 0.3963377774 * greenRed + 0.2158037573 * blueYellow).pow(3)
            val medium = (lightness - 0.1055613458 * greenRed - 0.0638541728 * blueYellow).pow(3)
            val short = (lightness - 0.0894841775 * greenRed - 1.2914855480 * blueYellow).pow(3)
            return Triple(
                4.0767416621 * long - 3.3077115913 * medium + 0.2309699292 * short,
                -1.2684380046 * long + 2.6097574011 * medium - 0.3413193965 * short,
                -0.0041960863 * long - 0.7034186147 * medium + 1.7076147010 * short,
            )
        }

        private fun linear(value: Double) =
            if (value <= 0.04045) value / 12.92 else ((value + 0.055) / 1.055).pow(2.4)

        private fun encoded(value: Double) =
            if (value <= 0.0031308) 12.92 * value else 1.055 * value.pow(1 / 2.4) - 0.055

        /**
         * Snaps to the nearest of 256 levels. For example, 0.5 gives 127.5, which rounds to 128
         * and returns 128/255 ≈ 0.502.
         */
        fun quantized(value: Double) = (min(1.0, max(0.0, value)) * 255).roundToInt() / 255.0
    }
}
