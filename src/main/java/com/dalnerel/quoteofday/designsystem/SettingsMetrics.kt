/*
 * Holds fixed dimensions and text styles for settings rows: group gap, drawn row height, a touch
 * height 4 dp taller, side padding, and label and value styles.
 */
package com.dalnerel.quoteofday.designsystem

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Settings page size and text tokens. */
object SettingsMetrics {
    val groupSpacing: Dp = Spacing.lg
    val rowHitHeight: Dp = 52.dp
    val rowHeight: Dp = 48.dp
    val rowHorizontal: Dp = Spacing.md
    val label = TextStyle(fontSize = 15.sp, lineHeight = 20.sp)
    val value = TextStyle(fontSize = 14.sp, lineHeight = 20.sp)
}
