/*
 * Decodes a bundled theme background at reduced size, reads a 48 by 48 grid of its pixel colors,
 * and hands those samples to AdaptiveTextColor to choose and assess a readable foreground color.
 * Every public query goes through samples, whose list is cached per theme and family. solve also
 * memoizes its chosen color, and clearCache empties both maps together because each solved color
 * is derived from the cached samples.
 */
package com.dalnerel.quoteofday.card

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.dalnerel.quoteofday.widget.WidgetRenderer
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

/**
 * Samples bundled theme backgrounds into adaptive-text observations.
 */
object ThemeColorSampler {
    /**
     * 48 cells per side gives 2304 samples per background, stored row-major so cell (row, col)
     * sits at index row * 48 + col.
     */
    private const val GRID = 48
    private const val SAMPLE_SOURCE_EDGE = 384

    private data class Key(val themeIndex: Int, val family: String)
    private val cache = ConcurrentHashMap<Key, List<AdaptiveTextColor.Sample>>()
    private val solved = ConcurrentHashMap<Key, Rgb>()

    /** Bundled background name: Theme01Medium/Large, else Theme01. */
    fun assetName(themeIndex: Int, family: String): String = when (family) {
        "MEDIUM" -> String.format("Theme%02dMedium", themeIndex)
        "LARGE" -> String.format("Theme%02dLarge", themeIndex)
        else -> String.format("Theme%02d", themeIndex)
    }

    /**
     * A failed load returns an empty list that is not cached, so each later call retries the asset
     * lookup.
     */
    fun samples(context: Context, themeIndex: Int, family: String): List<AdaptiveTextColor.Sample> {
        val key = Key(themeIndex, family)
        cache[key]?.let { return it }
        val bitmap = loadBitmap(context, themeIndex, family) ?: return emptyList()
        return try {
            // The list is cached before the finally block recycles the bitmap; it outlives the
            // bitmap because it holds Rgb values read from the pixels.
            sample(bitmap).also { cache[key] = it }
        } finally {
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    /**
     * Solves a foreground color for a theme, memoized per key when no fixed color is given.
     */
    fun solve(context: Context, themeIndex: Int, family: String, fixed: Rgb? = null): Rgb? {
        if (themeIndex == 0) return null
        val key = Key(themeIndex, family)
        // A fixed color skips the memo here and is not stored at the end, so the memo only holds
        // colors solved from the theme's own foreground preference.
        if (fixed == null) solved[key]?.let { return it }
        val samples = samples(context, themeIndex, family)
        if (samples.isEmpty()) return null
        val preferred = Rgb.of(WidgetRenderer.getTheme(themeIndex).foreground)
        val result = AdaptiveTextColor.solve(
            samples, preferred, fixed = fixed,
            medianLuminance = textMedianLuminance(context, themeIndex, family),
        )
        if (fixed == null) solved[key] = result.color
        return result.color
    }

    /**
     * Median post-wash background luminance over rows/cols 5..42 of the 48-grid;
     * falls back to all samples when that area yields none.
     */
    fun textMedianLuminance(context: Context, themeIndex: Int, family: String): Double? {
        if (themeIndex == 0) return null
        val theme = WidgetRenderer.getTheme(themeIndex)
        val samples = samples(context, themeIndex, family)
        if (samples.isEmpty()) return null
        val wash = theme.washOpacity
        val washLuminance = if (wash > 0f) Rgb.of(theme.background).relativeLuminance else 0.0
        val luminances = buildList {
            // Rows and columns 5 through 42 leave a five-cell margin on every side, which is 38 by
            // 38 = 1444 cells.
            for (row in 5 until 43) {
                for (col in 5 until 43) {
                    val bg = samples.getOrNull(row * GRID + col) ?: continue
                    // Example: luminance 0.2 under a wash of 0.3 whose color has luminance 0.9
                    // becomes 0.2 * 0.7 + 0.3 * 0.9 = 0.41.
                    var lum = bg.background.relativeLuminance
                    // Blend toward the wash luminance by the wash opacity.
                    if (wash > 0f) lum = lum * (1.0 - wash) + wash * washLuminance
                    add(lum)
                }
            }
        }.ifEmpty { samples.map { it.background.relativeLuminance } }
        val sorted = luminances.sorted()
        // No averaging takes place; for an even count the upper middle value is taken, such as
        // index 722 of 1444.
        return sorted[sorted.size / 2]
    }

    /** Measured darkness for the family background; fallback: the theme flag. */
    fun isDark(context: Context, themeIndex: Int, family: String): Boolean {
        if (themeIndex == 0) return false
        // The measured median wins, and the theme's isDark flag is used only when no samples could
        // be read.
        textMedianLuminance(context, themeIndex, family)?.let {
            return AdaptiveTextColor.prefersLightText(it)
        }
        return WidgetRenderer.getTheme(themeIndex).isDark
    }

    fun metrics(
        context: Context,
        themeIndex: Int,
        family: String,
        color: Rgb? = null,
    ): AdaptiveTextColor.Metrics? {
        val samples = samples(context, themeIndex, family)
        if (samples.isEmpty()) return null
        // An explicit color wins over the memoized solve result. Passing ink as both the preferred
        // and the fixed color makes the solver assess that exact color instead of searching for
        // another.
        val ink = color ?: solve(context, themeIndex, family) ?: return null
        return when (val assessment = AdaptiveTextColor.solve(samples, ink, fixed = ink).assessment) {
            is AdaptiveTextColor.Assessment.MeetsNominalContrast -> assessment.metrics
            is AdaptiveTextColor.Assessment.NeedsSupport -> assessment.metrics
            is AdaptiveTextColor.Assessment.IntrinsicColorsNotEvaluated -> assessment.metrics
            AdaptiveTextColor.Assessment.NoSamples -> null
        }
    }

    fun clearCache() {
        cache.clear()
        solved.clear()
    }

    /**
     * Candidates are tried in this order: family variant as png, then as jpg, then the base name
     * as png, then as jpg. The first one that decodes is returned.
     */
    private fun loadBitmap(context: Context, themeIndex: Int, family: String): Bitmap? {
        // Size variants may be absent in the asset pack; fall back to the base background.
        val names = listOf(assetName(themeIndex, family), assetName(themeIndex, "SMALL"))
        // png first, jpg as a fallback.
        val extensions = listOf("png", "jpg")
        for (name in names) {
            for (ext in extensions) {
                val path = "themes/$name.$ext"
                // A bounds-only pass reads the dimensions without allocating pixels, so
                // inSampleSize can be chosen before the real decode.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                try {
                    context.assets.open(path).use { BitmapFactory.decodeStream(it, null, bounds) }
                } catch (e: Exception) {
                    continue
                }
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) continue
                val options = BitmapFactory.Options().apply {
                    inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight)
                }
                val decoded = try {
                    context.assets.open(path).use { BitmapFactory.decodeStream(it, null, options) }
                } catch (e: Exception) {
                    null
                }
                if (decoded != null) return decoded
            }
        }
        return null
    }

    /**
     * Doubles the sample size while the halved longest edge stays at or above 384. Example: for
     * 1600 by 900, 800 and 400 pass, 200 fails, giving 4 and a 400-pixel edge. A 500-pixel edge
     * keeps 1.
     */
    internal fun sampleSizeFor(width: Int, height: Int): Int {
        val longestEdge = max(width, height)
        var sampleSize = 1
        while (longestEdge / (sampleSize * 2) >= SAMPLE_SOURCE_EDGE) {
            sampleSize *= 2
        }
        return sampleSize
    }

    private fun sample(bitmap: Bitmap): List<AdaptiveTextColor.Sample> = buildList {
        val width = bitmap.width
        val height = bitmap.height
        if (width <= 0 || height <= 0) return@buildList
        for (row in 0 until GRID) {
            for (col in 0 until GRID) {
                // Each sample is taken at the center of its cell; with width 400, column 0 maps to
                // x = 4 and column 47 to 395, and coerceIn keeps rounding inside the bitmap.
                val x = (((col + 0.5) / GRID) * width).toInt().coerceIn(0, width - 1)
                val y = (((row + 0.5) / GRID) * height).toInt().coerceIn(0, height - 1)
                // Every sample passes 1.0 as its second argument, and row / 16 puts rows 0-15,
                // 16-31 and 32-47 into the values 0, 1 and 2.
                add(
                    AdaptiveTextColor.Sample(
                        Rgb.of(bitmap.getPixel(x, y)),
                        1.0,
                        row / 16,
                    ),
                )
            }
        }
    }
}
