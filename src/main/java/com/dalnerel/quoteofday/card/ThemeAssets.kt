package com.dalnerel.quoteofday.card

import com.dalnerel.quoteofday.designsystem.HomeFamily

/**
 * Resolves the optional bundled background for a theme, preferring a
 * per-size variant. Theme 0 has no bundled art.
 */
internal object ThemeAssets {
    /**
     * Candidate paths in preference order, e.g. theme 3 at LARGE gives themes/Theme03Large.png,
     * then themes/Theme03.png.
     */
    fun paths(themeIndex: Int, family: HomeFamily): List<String> {
        if (themeIndex == 0) return emptyList()
        // Zero-padded to two digits: 7 → Theme07.
        val name = "Theme%02d".format(themeIndex)
        val ext = when (themeIndex) {
            3, 4 -> "png"
            else -> "jpg"
        }
        val size = when (family) {
            // Small's variant is unmarked; the other sizes fall back to it.
            HomeFamily.SMALL -> ""
            HomeFamily.MEDIUM -> "Medium"
            HomeFamily.LARGE -> "Large"
        }
        return buildList {
            add("themes/$name$size.$ext")
            if (size.isNotEmpty()) add("themes/$name.$ext")
        }.distinct()
    }
}
