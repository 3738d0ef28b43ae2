package com.dalnerel.quoteofday.designsystem

import kotlin.math.roundToInt

/**
 * Pure-Kotlin engine for "which layer is active and at what scale we render it" in the widget
 * preview. No Android API, so it's unit-testable.
 */
object WidgetSlot {

    /** Default scale factor for the preview. */
    const val PREVIEW_SCALE_FACTOR = 0.80f

    /** Layer slots, ascending — the list position is the layer index. */
    val families: List<HomeFamily> = listOf(HomeFamily.SMALL, HomeFamily.MEDIUM, HomeFamily.LARGE)

    /**
     * Layer index for the config [key], or `null` when the key is null, empty or unknown.
     */
    fun indexOfKey(key: String?): Int? {
        if (key.isNullOrEmpty()) return null
        // indexOfFirst returns -1 when nothing matches, which becomes null here.
        return families.indexOfFirst { it.configKey == key }.takeIf { it >= 0 }
    }

    /**
     * The slot's rendering canvas in dp.
     */
    fun canvas(family: HomeFamily): SlotCanvas = when (family) {
        // renderSize derives bitmap sizes from these values, so changing them resizes rendered
        // output.
        HomeFamily.SMALL -> SlotCanvas(158f, 158f)
        HomeFamily.MEDIUM -> SlotCanvas(338f, 158f)
        HomeFamily.LARGE -> SlotCanvas(338f, 354f)
    }

    /**
     * "Fit, don't deform, don't enlarge": the smaller of the width and height ratios, clamped to 1.
     * Any non-positive size yields 1.
     */
    fun fitScale(slot: SlotCanvas, pageWidthDp: Float, layerHeightDp: Float): Float {
        // Guards against dividing by zero or producing negative ratios.
        if (slot.widthDp <= 0f || slot.heightDp <= 0f || pageWidthDp <= 0f || layerHeightDp <= 0f) return 1f
        // E.g. MEDIUM (338×158) on a 300dp page with a 200dp layer: min(0.89, 1.27) gives 0.89.
        return minOf(1f, minOf(pageWidthDp / slot.widthDp, layerHeightDp / slot.heightDp))
    }

    /**
     * The render scale the preview actually uses: the fit scale, capped at [previewScale].
     */
    fun displayScale(
        slot: SlotCanvas,
        pageWidthDp: Float,
        layerHeightDp: Float,
        previewScale: Float,
    ): Float = minOf(
        fitScale(slot, pageWidthDp, layerHeightDp),
        previewScale,
    )

    /**
     * Size of the layer's canvas multiplied by [scale], rounded to whole units.
     */
    fun renderSize(family: HomeFamily, scale: Float): SlotSize {
        val c = canvas(family)
        // E.g. LARGE at 0.8: 270.4×283.2 rounds to 270×283.
        return SlotSize((c.widthDp * scale).roundToInt(), (c.heightDp * scale).roundToInt())
    }
}
