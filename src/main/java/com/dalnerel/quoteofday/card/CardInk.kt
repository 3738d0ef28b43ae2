package com.dalnerel.quoteofday.card

import androidx.compose.ui.graphics.toArgb
import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.widget.WidgetRenderer
import kotlin.math.roundToInt

/**
 * The Compose → widget-pixel colour bridge for the export card.
 *
 * Colours are resolved from the named widget theme and a dark/light axis,
 * with fixed per-polarity inks for the almanac columns and the divider.
 * The theme's wash opacity rides along with its background.
 */
internal class CardInk(
    themeIndex: Int,
    /** The wallpaper's own dark/light brightness, threaded independently of
     *  [themeIndex]; defaults to the named theme's own polarity. Fill/wash
     *  values still come from the named theme. */
    val isDark: Boolean = WidgetRenderer.getTheme(themeIndex).isDark,
    /**
     * An explicit text colour for the card. When null, the role → colour
     * mapping falls back to [solvedTextColor] and then to the named-theme
     * palette below. Quote, source and mood all derive from this one ink.
     */
    inkColor: Int? = null,
    /**
     * The shared mixed-photo solved text colour. It is bitmap ink, so it is
     * the card's actual text colour when present and no [inkColor] is given.
     */
    solvedTextColor: Rgb? = null,
) {
    /**
     * Background and wash always come from this named theme, even when isDark is passed against
     * its polarity.
     */
    private val theme = WidgetRenderer.getTheme(themeIndex)
    /** Card backdrop — the theme's `background`, the colour under the wash. */
    val background: Int = theme.background
    /** Per-theme wash opacity. */
    val washOpacity: Float = theme.washOpacity

    /** Base text ink: the explicit ink, else the solved colour, else a light
     *  grey on dark and the theme's foreground on light. */
    private val text: Int = inkColor ?: solvedTextColor?.argb
    ?: if (isDark) 0xFFF0F0F0.toInt() else theme.foreground

    /** QUOTE — the base [text] ink at full alpha. */
    val quote: Int = text

    /** SOURCE — author line: the quote ink at ~78% alpha; one ink family,
     *  the alpha does the hierarchy. */
    val source: Int = withAlpha(text, 0.78f)

    /**
     * Almanac body lines share the quote ink, so they follow inkColor and solvedTextColor; only
     * the 宜/忌 headings use the fixed green and red.
     */
    val yiBody: Int = quote
    val jiBody: Int = yiBody

    /**
     * 宜 column — green, fixed per polarity rather than taken from the theme's
     * own text, so the almanac's identity stays constant across themes.
     */
    val yi: Int = if (isDark) DARK_YI else OraColors.yi.toArgb()

    /**
     * 忌 column — red, same fixed-per-polarity rule as [yi].
     */
    val ji: Int = if (isDark) DARK_JI else OraColors.ji.toArgb()

    /** Divider ink — a faint white hairline on dark, a faint black one on light. */
    val divider: Int = if (isDark) DARK_DIVIDER else LIGHT_DIVIDER

    /**
     * Alpha of the almanac band fill: theme 0 uses its own value, otherwise it
     * steps up on dark so the band still reads.
     */
    val almanacFillOpacity: Float =
        if (themeIndex == 0) NATIVE_ALMANAC_FILL
        else if (isDark) DARK_ALMANAC_FILL
        else LIGHT_ALMANAC_FILL

    /**
     * The colour for one text [role]. This is the whole card role → ink table;
     * the layout decides where, this decides what.
     */
    fun color(role: CardTextRole): Int = when (role) {
        CardTextRole.QUOTE -> quote
        // The 0.78 alpha becomes 0.78 × 255 = 198.9 → 199, so the source line is 0xC7 over the
        // base ink's RGB.
        CardTextRole.SOURCE -> source
        CardTextRole.YI_BODY -> yiBody
        CardTextRole.JI_BODY -> jiBody
        CardTextRole.YI -> yi
        CardTextRole.JI -> ji
        // Mood sits below the source line at 0.65 alpha; on the dark default 0xFFF0F0F0 that is
        // 0.65 × 255 = 165.75 → 166, giving 0xA6F0F0F0.
        CardTextRole.MOOD -> withAlpha(text, 0.65f)
        // The selected mood takes the full-alpha quote ink, so it differs from the unselected
        // moods by alpha alone.
        CardTextRole.SELECTED_MOOD -> quote
    }

    private companion object {
        const val NATIVE_ALMANAC_FILL = 0.10f
        const val LIGHT_ALMANAC_FILL = 0.07f
        const val DARK_ALMANAC_FILL = 0.14f

        /** ARGB hairline inks for the divider. */
        const val DARK_DIVIDER: Int = 0x29FFFFFF
        /**
         * Divider alphas: 0x29 = 41/255 ≈ 16% on dark, 0x1F = 31/255 ≈ 12% on light.
         */
        const val LIGHT_DIVIDER: Int = 0x1F000000

        /** Almanac green on dark. */
        const val DARK_YI: Int = 0xFF9ED075.toInt()

        /** Almanac red on dark. */
        const val DARK_JI: Int = 0xFFDFB06F.toInt()
    }
}

/** Replaces the alpha channel of [color] with [alpha], clamped to 0..1. */
@JvmName("intWithAlpha")
fun Int.withAlpha(alpha: Float): Int = withAlpha(this, alpha)

fun withAlpha(color: Int, alpha: Float): Int =
    (color and 0x00FFFFFF) or
        ((alpha.coerceIn(0f, 1f) * 255f).roundToInt().coerceIn(0, 255) shl 24)
