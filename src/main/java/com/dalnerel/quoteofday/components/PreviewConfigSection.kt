/*
 * Builds the home preview's settings panel as a column of four groups: mood, font, layout and ink.
 * Current values come in from the caller, mostly from appearance, and each change goes back out
 * through a callback, so the section stores no state of its own. The groups appear on screen in
 * the order they are called.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dalnerel.quoteofday.designsystem.HomeMetrics
import com.dalnerel.quoteofday.interaction.GestureArbiter
import com.dalnerel.quoteofday.widget.WidgetDataStore

/**
 * Home 情绪 + 字体 + 排版 + 墨色。
 */
@Composable
fun PreviewConfigSection(
    arbiter: GestureArbiter,
    appearance: WidgetDataStore.SizeAppearance,
    inkIndex: Int,
    mood: String?,
    unlocked: Boolean,
    onMood: (String?) -> Unit,
    onFont: (String?) -> Unit,
    onAlignment: (String) -> Unit,
    onItalic: (Boolean) -> Unit,
    onBold: (Boolean) -> Unit,
    onPoeticBreak: (Boolean) -> Unit,
    onGlow: (Boolean) -> Unit,
    onInk: (String?) -> Unit,
    onLockedTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is extended with fillMaxWidth, and HomeMetrics.groupSpacing separates
    // the four groups.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(HomeMetrics.groupSpacing),
    ) {
        // All four groups share one arbiter, unlocked flag and onLockedTap, so locking applies to
        // every group. Mood comes from its own parameter, not from appearance.
        MoodChipGrid(
            arbiter,
            mood,
            unlocked,
            onMood,
            onLockedTap,
        )
        FontChipGrid(
            arbiter,
            appearance.fontId,
            unlocked,
            onFont,
            onLockedTap,
        )
        // Alignment and the four style flags each have their own callback, so a tap reports a
        // change to one attribute.
        LayoutChipRow(
            arbiter,
            appearance.alignment,
            appearance.isItalic,
            appearance.isBold,
            appearance.isPoeticBreak,
            appearance.isGlow,
            unlocked,
            onAlignment,
            onItalic,
            onBold,
            onPoeticBreak,
            onGlow,
            onLockedTap,
        )
        // The ink row gets both the stored quoteInkId and the separate inkIndex parameter.
        InkDotRow(
            arbiter,
            appearance.quoteInkId,
            inkIndex,
            unlocked,
            onInk,
            onLockedTap,
        )
    }
}
