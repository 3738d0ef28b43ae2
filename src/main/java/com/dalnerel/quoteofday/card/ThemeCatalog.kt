package com.dalnerel.quoteofday.card

import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.widget.WidgetRenderer

/**
 * Which themes exist at which home-screen widget size, and how they
 * cycle.
 */
object ThemeCatalog {

    // Bundled themes that read at a narrow subset of widget sizes.
    // Absent entries are valid at every family.
    private val restrictedFamilies: Map<Int, Set<HomeFamily>> = mapOf(
        8 to setOf(HomeFamily.SMALL),
        17 to setOf(HomeFamily.MEDIUM),
        28 to setOf(HomeFamily.SMALL),
        32 to setOf(HomeFamily.SMALL, HomeFamily.MEDIUM),
    )

    /**
     * Fallback for themes missing from restrictedFamilies.
     */
    private val everyFamily = HomeFamily.entries.toSet()

    /** The families this theme reads correctly at; unrestricted themes → every family. */
    fun familiesOf(themeIndex: Int): Set<HomeFamily> = restrictedFamilies[themeIndex] ?: everyFamily

    /**
     * Themes valid at a widget size, in catalog order. Without Plus, only
     * theme 0 remains.
     */
    fun themesForSize(family: HomeFamily, plusActive: Boolean): List<Int> =
        WidgetRenderer.all
            .map { it.index }
            .filter { familiesOf(it).contains(family) }
            .let { if (plusActive) it else it.filter { theme -> theme == 0 } }

    /**
     * Returns the requested theme if it is valid at the given size,
     * otherwise the first valid theme.
     */
    fun themeFor(index: Int, family: HomeFamily): Int {
        // Plus is ignored here, so a theme outside the free set still resolves if it is valid at
        // the size.
        val valid = themesForSize(family, plusActive = true)
        // first() throws when no theme is valid at the size, so every family needs at least one.
        return if (valid.contains(index)) index else valid.first()
    }

    /** Only sizes with more than one valid theme allow cycling. */
    fun isSwitchable(family: HomeFamily, plusActive: Boolean): Boolean =
        themesForSize(family, plusActive).size > 1

    /**
     * Next/previous valid theme (step = ±1), wrapping around. A theme that
     * is not valid at the size is first resolved through [themeFor].
     * Returns null when step is 0 or the size has only one valid theme.
     */
    fun step(from: Int, step: Int, family: HomeFamily): Int? {
        val valid = themesForSize(family, plusActive = true)
        if (step == 0 || valid.size <= 1) return null
        val n = valid.size
        // themeFor always returns a member of valid, so idx is never -1.
        val idx = valid.indexOf(themeFor(from, family))
        // Adding n before the second % keeps negative sums in range, e.g. idx 0, step -1, n 5: (-1
        // % 5 + 5) % 5 = 4.
        val next = ((idx + step) % n + n) % n // wrap either direction
        return valid[next]
    }
}
