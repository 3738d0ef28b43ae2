/*
 * Pairs a glyph kind with a text label as one immutable value.
 */
package com.dalnerel.quoteofday.components

/**
 * Two chips are equal only when both glyph and label match.
 */
internal data class LayoutChip(
    val glyph: LayoutGlyphKind,
    val label: String
)
