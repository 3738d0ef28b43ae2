package com.dalnerel.quoteofday.card

/**
 * The appearance fields. [followsScope] says whether writes to a field follow
 * the appearance scope: the typography ones do, the shared chrome (ink, theme)
 * always writes the family's own slot.
 */
enum class AppearanceField(val followsScope: Boolean) {
    FONT(true), ALIGNMENT(true), ITALIC(true), BOLD(true),
    POETIC_BREAK(true), GLOW(true),
    /**
     * followsScope is false, so these always write the family's own slot, whatever the scope.
     */
    INK(false), THEME(false),
}
