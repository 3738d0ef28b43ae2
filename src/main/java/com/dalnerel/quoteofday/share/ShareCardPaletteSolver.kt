package com.dalnerel.quoteofday.share

import android.graphics.Bitmap
import android.graphics.Color
import kotlin.math.roundToInt

object ShareCardPaletteSolver {

    // Ivory paper tones
    const val COLOR_PAPER_BG = 0xFFFAF8F4.toInt()        // Ivory / Alabaster paper base
    const val COLOR_INK_PRIMARY = 0xFF22201D.toInt()      // Deep Ink primary
    const val COLOR_INK_HEADING = 0xFF181716.toInt()      // Deep Ink heading
    const val COLOR_INK_SECONDARY = 0xFF736E65.toInt()     // Warm weathered stone
    const val COLOR_TAG_BG_LIGHT = 0xFFEFECE5.toInt()      // Slightly warmer subtle pill tag
    
    // Midnight dark tones
    const val COLOR_MIDNIGHT_BG = 0xFF0E0D0C.toInt()      // Obsidian background
    const val COLOR_PEARL_PRIMARY = 0xFFEFE9DC.toInt()    // Pearl white text
    const val COLOR_PEARL_HEADING = 0xFFF7F3E9.toInt()    // Soft Cream heading
    const val COLOR_CHAMPAGNE_SEC = 0xFFA8A194.toInt()    // Warm Champagne Gold tertiary color
    const val COLOR_TAG_BG_DARK = 0xFF1A1918.toInt()      // Obsidian micro pill

    // Adaptive overrides for photo backgrounds
    const val COLOR_ADAPTIVE_LIGHT_TEXT = 0xFFF2EFE9.toInt() // Warm cream text on dark backgrounds
    const val COLOR_ADAPTIVE_LIGHT_SEC = 0xFFC2BEB6.toInt() // Secondary text on dark backgrounds
    const val COLOR_ADAPTIVE_DARK_TEXT = 0xFF161817.toInt()  // Dark text on light backgrounds
    const val COLOR_ADAPTIVE_DARK_SEC = 0xFF4A4D4B.toInt()  // Secondary text on light backgrounds

    /**
     * Low alpha over the pearl RGB, so the border shows only faintly.
     */
    const val COLOR_TAG_BORDER_DARK = 0x1FEFE9DC.toInt()    // Delicate translucent glass border
    const val COLOR_TRANSPARENT = 0                          // No border
    
    /**
     * Colours are packed ARGB ints. diffuseOverlayAlpha is a 0..1 fraction.
     */
    data class SharePalette(
        val primaryText: Int,
        val headingText: Int,
        val secondaryText: Int,
        val tagBgColor: Int,
        val tagBorderColor: Int,
        val tagTextColor: Int,
        
        // Background traits and effects
        val isLightBackground: Boolean,
        val needsNoiseReductionMask: Boolean,
        val hasGlowShadow: Boolean,
        val diffuseOverlayAlpha: Float // Alpha of the diffused veil
    )

    // Default palette: Ivory Minimal bg
    val minimalLightPalette = SharePalette(
        primaryText = COLOR_INK_PRIMARY,       // Text: #22201D
        headingText = COLOR_INK_HEADING,       // Heading: #181716
        secondaryText = COLOR_INK_SECONDARY,   // Tertiary: #736E65
        tagBgColor = COLOR_TAG_BG_LIGHT,       // Subtle pill badge
        tagBorderColor = COLOR_TRANSPARENT,    // No border
        tagTextColor = COLOR_INK_PRIMARY,      // Text: #22201D
        isLightBackground = true,
        needsNoiseReductionMask = false,
        hasGlowShadow = false,
        diffuseOverlayAlpha = 0f
    )

    // Dark Midnight Theme presets
    val midnightDarkPalette = SharePalette(
        primaryText = COLOR_PEARL_PRIMARY,     // Primary: #EFE9DC
        headingText = COLOR_PEARL_HEADING,     // Heading: #F7F3E9
        secondaryText = COLOR_CHAMPAGNE_SEC,   // Tertiary: Champagne sec
        tagBgColor = COLOR_TAG_BG_DARK,        // Obsidian badge
        tagBorderColor = COLOR_TAG_BORDER_DARK,
        tagTextColor = COLOR_PEARL_HEADING,    // Text: #F7F3E9
        isLightBackground = false,
        needsNoiseReductionMask = false,
        hasGlowShadow = false,
        diffuseOverlayAlpha = 0f
    )

    /**
     * Computes the average luminance of the given pixels and picks a matching palette.
     */
    fun solveForPixels(pixels: IntArray): SharePalette {
        // An empty array would divide by zero and yield NaN, which fails the threshold test, so
        // the ivory default is returned instead.
        if (pixels.isEmpty()) return minimalLightPalette
        
        var totalLuminance = 0.0
        for (p in pixels) {
            // Rec. 709 luma weights applied to the gamma-encoded channels; they sum to 1, so each
            // pixel adds 0.0 to 1.0. Alpha is ignored, so transparent pixels count by their RGB.
            totalLuminance += (Color.red(p) / 255.0) * 0.2126 + 
                              (Color.green(p) / 255.0) * 0.7152 + 
                              (Color.blue(p) / 255.0) * 0.0722
        }
        // Mean luminance, always in 0.0..1.0 for a non-empty array.
        val avgLum = totalLuminance / pixels.size
        
        return solveForLuminance(avgLum)
    }

    /**
     * Returns a SharePalette matching the given average luminance (0.0 to 1.0).
     */
    fun solveForLuminance(avgLum: Double): SharePalette {
        // Strictly greater than, so exactly 0.65 still gets light text. Pure white (1.0) gets dark
        // text; mid grey 128,128,128 averages about 0.502 and gets light text.
        return if (avgLum > 0.65) {
            // High background brightness: dark text overrides
            SharePalette(
                primaryText = COLOR_ADAPTIVE_DARK_TEXT,   // Text: #161817
                headingText = COLOR_ADAPTIVE_DARK_TEXT,
                secondaryText = COLOR_ADAPTIVE_DARK_SEC, // Tertiary: #4A4D4B
                tagBgColor = 0x0F000000.toInt(),    // Faint black pill background
                tagBorderColor = COLOR_TRANSPARENT, // No border
                tagTextColor = COLOR_ADAPTIVE_DARK_TEXT,  // text color badge
                isLightBackground = true,
                needsNoiseReductionMask = false,
                hasGlowShadow = false,
                diffuseOverlayAlpha = 0.08f // Extremely subtle veil
            )
        } else {
            // Darker backgrounds: high contrast light text
            SharePalette(
                primaryText = COLOR_ADAPTIVE_LIGHT_TEXT,   // Warm cream text: #F2EFE9
                headingText = COLOR_ADAPTIVE_LIGHT_TEXT,
                secondaryText = COLOR_ADAPTIVE_LIGHT_SEC, // Faded stone: #C2BEB6
                tagBgColor = 0x66000000,            // Translucent black overlay
                tagBorderColor = 0x1FFFFFFF,        // delicate text white stroke
                tagTextColor = COLOR_ADAPTIVE_LIGHT_TEXT,  // text color badge
                isLightBackground = false,
                needsNoiseReductionMask = true,
                hasGlowShadow = true,
                diffuseOverlayAlpha = 0f
            )
        }
    }

    /**
     * Samples the centre region of the bitmap and picks a palette from its luminance.
     */
    fun solveForTheme(bitmap: Bitmap?): SharePalette {
        // Null or zero-sized bitmaps skip sampling and use the ivory default.
        if (bitmap == null || bitmap.width <= 0 || bitmap.height <= 0) {
            return minimalLightPalette
        }
        // Target the centre of the card:
        // horizontalLeft = 0.10f, horizontalRight = 0.90f
        // verticalTop = 0.25f, verticalBottom = 0.65f
        
        val left = (bitmap.width * 0.10f).roundToInt()
        // Rounding rather than truncating. A 1080x1920 card samples x 108..972 and y 480..1248, so
        // 864x768 = 663,552 pixels.
        val right = (bitmap.width * 0.90f).roundToInt()
        val top = (bitmap.height * 0.25f).roundToInt()
        val bottom = (bitmap.height * 0.65f).roundToInt()
        
        // Keeps the sample at least 1x1 so the array is never empty. A 1x1 bitmap gives left 0,
        // right 1, top 0, bottom 1.
        val safeW = (right - left).coerceAtLeast(1)
        val safeH = (bottom - top).coerceAtLeast(1)
        
        val pixels = IntArray(safeW * safeH)
        // Stride equals the region width, so rows pack back to back with no gaps.
        bitmap.getPixels(pixels, 0, safeW, left, top, safeW, safeH)
        
        return solveForPixels(pixels)
    }
}
