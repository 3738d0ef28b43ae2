@file:JvmName("CardAppearanceFactoryKt")

package com.dalnerel.quoteofday.card

import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.widget.WidgetDataStore.Config
import com.dalnerel.quoteofday.widget.WidgetDataStore.SizeAppearance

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
 * Keeps only the typography fields. Theme and ink are left at the constructor defaults.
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
 * Takes typography from source but keeps this value's theme, ink and other fields.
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
 * The counterpart of withTypographyFrom: theme and ink come from source, and typography stays.
 */
internal fun SizeAppearance.withInkAndThemeFrom(source: SizeAppearance): SizeAppearance =
    copy(
        themeIndex = source.themeIndex,
        quoteInkId = source.quoteInkId,
    )
