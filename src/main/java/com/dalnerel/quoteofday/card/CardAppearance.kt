package com.dalnerel.quoteofday.card

/**
 * Everything about how one card LOOKS — app values only. No platform types.
 *
 * Covers theme, font, alignment, italic/bold/poetic, glow, ink and mood. [family]
 * carries the size bucket (SMALL/MEDIUM/LARGE) the layout is built for.
 */
data class CardAppearance(
    /** Size bucket the layout is built for. */
    val family: Family,
    /** Index of the card theme. */
    val themeIndex: Int = 0,
    /** Font file name; null = default. */
    val fontFile: String? = null,
    val alignment: Alignment = Alignment.LEADING,
    val italic: Boolean = false,
    val bold: Boolean = false,
    val poeticBreak: Boolean = false,
    val glow: Boolean = false,
    /** Per-size ink ARGB; null = theme default. */
    val inkColor: Int? = null,
    /** Ink identity, kept alongside the resolved ARGB. */
    val quoteInkId: String? = null,
    /** Selected mood name; only applied when Plus is active. */
    val mood: String? = null,
)
