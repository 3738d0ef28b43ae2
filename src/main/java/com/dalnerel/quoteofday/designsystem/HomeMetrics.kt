package com.dalnerel.quoteofday.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Home page size tokens: config chips, floating chrome, ink dots, the theme strip and the preview band.
 */
object HomeMetrics {
    val chipHeight: Dp = 32.dp
    val chipBorderWidth: Dp = 1.dp
    val chipHorizontalPadding: Dp = 12.dp
    val gridSpacing: Dp = Spacing.sm
    val groupSpacing: Dp = Spacing.lg

    val chromeInset: Dp = Spacing.md
    val chromeEdgeInset: Dp = 24.dp
    val chromeHitSize: Dp = 48.dp
    val chromeCircleSize: Dp = 40.dp
    val chromeIconSize: Dp = 20.dp

    val inkDotSize: Dp = 24.dp
    val inkBorder: Dp = 1.dp
    val inkSelectedBorder: Dp = 2.dp

    val indicatorDotSize: Dp = 6.dp
    val indicatorGap: Dp = Spacing.sm

    val stripHeight: Dp = 72.dp
    val thumbnailGap: Dp = Spacing.sm

    /** Clears the floating chrome row above the card. */
    val previewTopInset: Dp = chromeHitSize + Spacing.md
    val slotHitPadding: Dp = Spacing.sm

    /** Screens shorter than this shrink the preview and the strip. */
    private const val REFERENCE_HEIGHT_DP = 800f

    /** The card's type scale lays out down to about 0.7 of its slot, so the preview shrinks no further. */
    private const val MIN_PREVIEW_ROOM = 0.875f

    /** The theme strip's scale: 1 on a tall screen, down to 0.75. */
    fun carouselScaleFor(screenHeightDp: Int): Float =
        (screenHeightDp / REFERENCE_HEIGHT_DP).coerceIn(0.75f, 1f)

    /**
     * The preview's render scale: [WidgetSlot.PREVIEW_SCALE_FACTOR] on a tall screen, down to 0.7 on a
     * short one or with the theme strip shown; with a container width, no more than the large slot fits.
     */
    fun previewScaleFor(
        screenHeightDp: Float,
        carouselVisible: Boolean,
        containerWidthDp: Float = 0f,
        scaledLargeHeightDp: Float = 0f,
    ): Float {
        val strip = if (carouselVisible) stripHeight.value * carouselScaleFor(screenHeightDp.toInt()) else 0f
        val room = ((screenHeightDp - strip) / REFERENCE_HEIGHT_DP).coerceIn(MIN_PREVIEW_ROOM, 1f)
        val scale = WidgetSlot.PREVIEW_SCALE_FACTOR * room
        if (containerWidthDp <= 0f) return scale
        return minOf(scale, WidgetSlot.fitScale(WidgetSlot.canvas(HomeFamily.LARGE), containerWidthDp, scaledLargeHeightDp))
    }

    /** Height of the preview band in dp: the large slot at [previewScale] below its top inset. */
    fun previewBandDp(previewScale: Float, screenHeightDp: Float, carouselVisible: Boolean): Float =
        WidgetSlot.canvas(HomeFamily.LARGE).heightDp * previewScale + previewTopInset.value
}
