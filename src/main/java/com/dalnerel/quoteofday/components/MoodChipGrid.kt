/*
 * Lays out every Mood entry as a grid of chips, five per row, each showing a small dot in the
 * mood's color beside its label. Selection is held by the caller: selectedKey marks the matching
 * chip, and a tap either toggles that key through onSelect or, when unlocked is false, calls
 * onLockedTap instead. The same arbiter is handed to every chip.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalnerel.quoteofday.designsystem.HomeMetrics
import com.dalnerel.quoteofday.designsystem.Mood
import com.dalnerel.quoteofday.designsystem.OraTypography
import com.dalnerel.quoteofday.designsystem.Spacing
import com.dalnerel.quoteofday.interaction.GestureArbiter

@Composable
fun MoodChipGrid(
    arbiter: GestureArbiter,
    selectedKey: String?,
    unlocked: Boolean,
    onSelect: (String?) -> Unit,
    onLockedTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(HomeMetrics.gridSpacing),
        modifier = modifier,
    ) {
        // Mood entries are split into rows of up to five. For example, 12 moods give rows of 5, 5
        // and 2, and the short last row is padded below.
        Mood.entries.chunked(5).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(HomeMetrics.gridSpacing),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                row.forEach { mood ->
                    val isSelected = mood.key == selectedKey
                    // The click lambda is keyed on every value it captures, so it is rebuilt when
                    // the lock state, the selection or a callback changes, rather than acting on
                    // stale values.
                    val handleClick = remember(unlocked, onSelect, isSelected, mood, onLockedTap) {
                        {
                            if (unlocked) {
                                // Tapping the chip that is already selected passes null to clear
                                // the selection. Tapping any other chip passes that chip's key.
                                onSelect(if (isSelected) null else mood.key)
                            } else {
                                onLockedTap()
                            }
                        }
                    }
                    // Equal weight gives each chip one fifth of the row width. Passing unlocked as
                    // isPlusActive lets the chip reflect the locked state.
                    ConfigChip(
                        arbiter = arbiter,
                        isSelected = isSelected,
                        isPlusActive = unlocked,
                        contentDescription = mood.label,
                        onClick = handleClick,
                        modifier = Modifier.weight(1f),
                    ) { textColor ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                        ) {
                            Box(
                                Modifier
                                    .size(5.dp)
                                    .background(mood.color, CircleShape),
                            )
                            // Long labels are cut to one line with an ellipsis so they fit the
                            // fixed chip width.
                            Text(
                                text = mood.label,
                                color = textColor,
                                style = OraTypography.settingValue,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                // Pad a short last row so its chips keep the same width as full rows
                repeat(5 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
