/*
 * Turns the stored widget configuration into a CardAppearance for one size family. Both create
 * overloads resolve that family's SizeAppearance through appearanceProfileOf and
 * AppearanceProfile.resolved, and pass the mood on only when Plus is active. assemble then turns
 * the theme index into a family-specific one, the font id into a file, the alignment string into
 * an enum, and the ink id into a light or dark ARGB taken from the private inks table. The family
 * mappers convert between HomeFamily, WidgetRenderer.WidgetFamily and Family case by case. The
 * SizeAppearance extensions at the end split or merge the typography fields and the theme-and-ink
 * fields.
 */
package com.dalnerel.quoteofday.card

import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.designsystem.PreviewFonts
import com.dalnerel.quoteofday.widget.WidgetDataStore.Config
import com.dalnerel.quoteofday.widget.WidgetDataStore.SizeAppearance
import com.dalnerel.quoteofday.widget.WidgetRenderer

/**
 * Builds [CardAppearance] values from the widget configuration, for home families
 * and widget families alike.
 */
object CardAppearanceFactory {

    /** Maps a home family to the widget renderer's family. */
    fun widgetFamily(family: HomeFamily): WidgetRenderer.WidgetFamily =
        when (family) {
            HomeFamily.SMALL -> WidgetRenderer.WidgetFamily.SMALL
            HomeFamily.MEDIUM -> WidgetRenderer.WidgetFamily.MEDIUM
            HomeFamily.LARGE -> WidgetRenderer.WidgetFamily.LARGE
        }

    /** Maps a home family to the card family. */
    fun cardFamily(family: HomeFamily): Family =
        when (family) {
            HomeFamily.SMALL -> Family.SMALL
            HomeFamily.MEDIUM -> Family.MEDIUM
            HomeFamily.LARGE -> Family.LARGE
        }

    /**
     * Widget families are routed through this, so widget cards read the same per-family config
     * entry as home cards.
     */
    private fun homeFamily(family: WidgetRenderer.WidgetFamily): HomeFamily =
        when (family) {
            WidgetRenderer.WidgetFamily.SMALL -> HomeFamily.SMALL
            WidgetRenderer.WidgetFamily.MEDIUM -> HomeFamily.MEDIUM
            WidgetRenderer.WidgetFamily.LARGE -> HomeFamily.LARGE
        }

    private fun cardFamily(family: WidgetRenderer.WidgetFamily): Family =
        when (family) {
            WidgetRenderer.WidgetFamily.SMALL -> Family.SMALL
            WidgetRenderer.WidgetFamily.MEDIUM -> Family.MEDIUM
            WidgetRenderer.WidgetFamily.LARGE -> Family.LARGE
        }

    /** The resolved size appearance for one family. */
    fun sizeAppearance(
        config: Config,
        family: HomeFamily,
    ): SizeAppearance =
        appearanceProfileOf(config).resolved(family, config.isPlusActive)

    /** Family-aware theme index. */
    fun themeIndex(
        config: Config,
        family: HomeFamily,
    ): Int =
        ThemeCatalog.themeFor(sizeAppearance(config, family).themeIndex, family)

    /** One family's authored appearance, packaged for the renderer. */
    fun create(
        config: Config,
        family: HomeFamily,
        /** Selected mood id; only applied when Plus is active (entitlement gate). */
        mood: String?,
    ): CardAppearance =
        assemble(cardFamily(family), sizeAppearance(config, family), if (config.isPlusActive) mood else null)

    /** Same as above, for a widget family. */
    fun create(
        config: Config,
        family: WidgetRenderer.WidgetFamily,
        mood: String?,
    ): CardAppearance =
        assemble(
            cardFamily(family),
            sizeAppearance(config, homeFamily(family)),
            if (config.isPlusActive) mood else null,
        )

    /**
     * The theme is resolved before anything else because the ink colour depends on whether that
     * resolved theme is dark, not the raw stored index.
     */
    private fun assemble(
        family: Family,
        size: SizeAppearance,
        mood: String?,
    ): CardAppearance {
        // ThemeCatalog.themeFor takes a HomeFamily, so the card Family is mapped back first; the
        // result is stored both as themeIndex and used for the ink lookup.
        val theme = ThemeCatalog.themeFor(size.themeIndex, homeFamilyOf(family))
        return CardAppearance(
            family = family,
            themeIndex = theme,
            fontFile = PreviewFonts.fileFor(size.fontId),
            alignment = alignment(size.alignment),
            italic = size.isItalic,
            bold = size.isBold,
            poeticBreak = size.isPoeticBreak,
            glow = size.isGlow,
            // silent Ink fallback to theme default
            inkColor = inkColor(theme, size.quoteInkId),
            quoteInkId = size.quoteInkId,
            mood = mood,
        )
    }

    private fun homeFamilyOf(family: Family): HomeFamily =
        when (family) {
            Family.SMALL -> HomeFamily.SMALL
            Family.MEDIUM -> HomeFamily.MEDIUM
            Family.LARGE -> HomeFamily.LARGE
        }

    /**
     * Matching is exact and case-sensitive: only "center" and "trailing" are recognised, so
     * "Center", an empty string or any unknown value all fall to LEADING.
     */
    fun alignment(name: String): Alignment =
        when (name) {
            "center" -> Alignment.CENTER

            "trailing" -> Alignment.TRAILING

            else -> {
                Alignment.LEADING
            }
        }

    /** Ink ids in palette order. */
    val inkIds: List<String> =
        listOf(
            "ink",
            "vermillion",
            "ochre",
            "pine",
            "celadon",
            "indigo",
            "plum",
            "graphite",
        )

    /**
     * Picks the light or dark half of an ink pair based on the theme at themeIndex. For example,
     * "pine" on a theme whose isDark is true returns the second value of its pair.
     */
    fun inkColor(
        themeIndex: Int,
        inkId: String?,
    ): Int? {
        // A null or unknown id returns null, which CardAppearance reads as "use the theme default
        // ink", so bad ids fail quietly rather than throwing.
        val ink = inks[inkId] ?: return null
        return if (WidgetRenderer.getTheme(themeIndex).isDark) ink.second else ink.first
    }

    /** Same palette keyed by literal dark-ness (for callers without a theme index). */
    fun inkColor(
        isDark: Boolean,
        inkId: String?,
    ): Int? {
        // Same lookup as the theme-based overload, but darkness is supplied directly, so no
        // WidgetRenderer theme is consulted.
        val ink = inks[inkId] ?: return null
        return if (isDark) ink.second else ink.first
    }

    // id → (light ink, dark ink). Full-opacity ARGB.
    private val inks: Map<String, Pair<Int, Int>> =
        mapOf(
            "vermillion" to (0xFF7D1E18.toInt() to 0xFFFAB79C.toInt()), // deep red
            "ochre" to (0xFF5C370A.toInt() to 0xFFF8D492.toInt()), // warm brown / cream
            "pine" to (0xFF184631.toInt() to 0xFFB7E5C1.toInt()), // green
            "celadon" to (0xFF104248.toInt() to 0xFFB4ECEC.toInt()), // teal
            "indigo" to (0xFF222E64.toInt() to 0xFFC1D3FA.toInt()), // navy
            "plum" to (0xFF4F2A5F.toInt() to 0xFFDABFF6.toInt()), // plum
            "graphite" to (0xFF3F3C43.toInt() to 0xFFD7D4DA.toInt()), // graphite
            "ink" to (0xFF181A1F.toInt() to 0xFFF1EEE7.toInt()),
        )
}

/**
 * Builds the profile that resolved() reads: the scope parsed from its stored string, the global
 * appearance, and the per-size entries re-keyed from config strings to HomeFamily.
 */
fun appearanceProfileOf(config: Config): AppearanceProfile {
    val scope = AppearanceScope.from(config.appearanceScope)
    val global = config.globalAppearance
    // Per-size entries whose key names no known family are dropped.
    val perSize =
        config.perSizeAppearance.mapNotNull { (key, appearance) ->
            HomeFamily.entries.firstOrNull { it.configKey == key }?.let { it to appearance }
        }.toMap()
    return AppearanceProfile(scope, global, perSize)
}

/**
 * Builds a new SizeAppearance holding only the six typography fields; theme index, ink id and any
 * other fields take the constructor defaults rather than this value's.
 */
internal fun SizeAppearance.typography(): SizeAppearance =
    SizeAppearance(
        fontId = fontId,
        alignment = alignment,
        isItalic = isItalic,
        isBold = isBold,
        isPoeticBreak = isPoeticBreak,
        isGlow = isGlow,
    )

/**
 * The receiver keeps its own theme and ink; only the six typography fields are overwritten from
 * source.
 */
internal fun SizeAppearance.withTypographyFrom(source: SizeAppearance): SizeAppearance =
    copy(
        fontId = source.fontId,
        alignment = source.alignment,
        isItalic = source.isItalic,
        isBold = source.isBold,
        isPoeticBreak = source.isPoeticBreak,
        isGlow = source.isGlow,
    )

/**
 * This is the counterpart of withTypographyFrom: only theme index and ink id come from source, and
 * the receiver's typography and any other fields stay unchanged.
 */
internal fun SizeAppearance.withInkAndThemeFrom(source: SizeAppearance): SizeAppearance =
    copy(
        themeIndex = source.themeIndex,
        quoteInkId = source.quoteInkId,
    )
