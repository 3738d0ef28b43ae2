/*
 * Pairs each chip kind with a drawable resource id; the three ALIGN_ kinds form the alignment
 * group, and the other four are toggles.
 */
package com.dalnerel.quoteofday.components

import com.dalnerel.quoteofday.R

enum class LayoutGlyphKind(val drawable: Int) {
    ALIGN_LEADING(R.drawable.ic_fluent_text_align_left),
    ALIGN_CENTER(R.drawable.ic_fluent_text_align_center),
    ALIGN_TRAILING(R.drawable.ic_fluent_text_align_right),
    ITALIC(R.drawable.ic_fluent_text_italic),
    BOLD(R.drawable.ic_fluent_text_bold),
    POETIC_BREAK(R.drawable.ic_fluent_text_wrap),
    GLOW(R.drawable.ic_fluent_sparkle),
}
