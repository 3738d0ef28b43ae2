/*
 * Draws one full-width row of seven equal-width layout chips: three alignment chips that act as a
 * single-choice group keyed by a string, then four independent on/off chips. Each chip's click
 * goes through a remembered lambda. While unlocked is false, that lambda calls only onLockedTap.
 * Otherwise it reports the requested value to the matching callback. The row holds no state of its
 * own, so the caller must pass the updated values back in for the selection to change.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dalnerel.quoteofday.designsystem.HomeMetrics
import com.dalnerel.quoteofday.interaction.GestureArbiter

/**
 * 版式一排 7 枚：左 / 中 / 右（单选组）+ 斜体 / 加粗 / 断行 / 发光（独立开关）。
 * 未解锁时点击任一枚都只触发 [onLockedTap]。
 */
@Composable
fun LayoutChipRow(
    arbiter: GestureArbiter,
    alignment: String,
    italic: Boolean,
    bold: Boolean,
    poeticBreak: Boolean,
    glow: Boolean,
    unlocked: Boolean,
    onAlignment: (String) -> Unit,
    onItalic: (Boolean) -> Unit,
    onBold: (Boolean) -> Unit,
    onPoeticBreak: (Boolean) -> Unit,
    onGlow: (Boolean) -> Unit,
    onLockedTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each entry pairs the string compared against alignment with its glyph and accessibility
    // label; an alignment value matching none of them leaves all three chips unselected.
    val alignments = listOf(
        "leading" to (LayoutGlyphKind.ALIGN_LEADING to "靠左"),
        "center" to (LayoutGlyphKind.ALIGN_CENTER to "居中"),
        "trailing" to (LayoutGlyphKind.ALIGN_TRAILING to "靠右"),
    )
    val toggles = listOf(
        LayoutChip(LayoutGlyphKind.ITALIC, "斜体") to italic,
        LayoutChip(LayoutGlyphKind.BOLD, "加粗") to bold,
        LayoutChip(LayoutGlyphKind.POETIC_BREAK, "断行") to poeticBreak,
        LayoutChip(LayoutGlyphKind.GLOW, "发光") to glow,
    )
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(HomeMetrics.gridSpacing),
        verticalAlignment = Alignment.Top,
    ) {
        alignments.forEach { (value, glyphLabel) ->
            val (glyph, label) = glyphLabel
            val selected = alignment == value
            // The keys include unlocked and the callbacks, so the lambda is rebuilt when the lock
            // state changes; tapping the already-selected alignment still calls onAlignment with
            // the same value.
            val onClick = remember(unlocked, onAlignment, value, onLockedTap) {
                { if (unlocked) onAlignment(value) else onLockedTap() }
            }
            ConfigChip(
                arbiter = arbiter,
                isSelected = selected,
                isPlusActive = unlocked,
                modifier = Modifier.weight(1f),
                contentDescription = label,
                onClick = onClick,
            ) { tint -> LayoutGlyph(glyph, tint) }
        }
        toggles.forEach { (chip, currentState) ->
            val onClick = remember(onLockedTap, unlocked, chip, onItalic, currentState, onBold, onPoeticBreak, onGlow) {
                {
                    // A tap requests the inverse of currentState, e.g. italic = true makes the tap
                    // call onItalic(false); the else branch only covers the alignment kinds, which
                    // never appear in toggles.
                    if (!unlocked) onLockedTap() else when (chip.glyph) {
                        LayoutGlyphKind.ITALIC -> onItalic(!currentState)
                        LayoutGlyphKind.BOLD -> onBold(!currentState)
                        LayoutGlyphKind.POETIC_BREAK -> onPoeticBreak(!currentState)
                        LayoutGlyphKind.GLOW -> onGlow(!currentState)
                        else -> Unit
                    }
                }
            }
            ConfigChip(
                arbiter = arbiter,
                isSelected = currentState,
                isPlusActive = unlocked,
                modifier = Modifier.weight(1f),
                contentDescription = chip.label,
                onClick = onClick,
            ) { tint -> LayoutGlyph(chip.glyph, tint) }
        }
    }
}
