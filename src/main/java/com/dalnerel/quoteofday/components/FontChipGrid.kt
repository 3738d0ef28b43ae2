/*
 * Shows the selectable preview fonts as a grid of equal-width chips, five per row, with each chip
 * labelled by the font's display name. A tap depends on the unlocked flag. When unlocked, it
 * reports a font id, or null to clear the current one, through onSelect. When locked, it calls
 * onLockedTap and the selection is not touched. The grid holds no state of its own: the
 * highlighted chip comes only from selectedFontId, so the caller must feed the chosen id back in
 * after onSelect.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.dalnerel.quoteofday.designsystem.HomeMetrics
import com.dalnerel.quoteofday.designsystem.OraTypography
import com.dalnerel.quoteofday.designsystem.PreviewFonts
import com.dalnerel.quoteofday.interaction.GestureArbiter

@Composable
fun FontChipGrid(
    arbiter: GestureArbiter,
    selectedFontId: String,
    unlocked: Boolean,
    onSelect: (String?) -> Unit,
    onLockedTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(HomeMetrics.gridSpacing),
    ) {
        // chunked(5) splits the list into rows, and only the last row can be short; for example,
        // 12 fonts give rows of 5, 5 and 2, and the short row gets three Spacers below.
        PreviewFonts.selectable.chunked(5).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(HomeMetrics.gridSpacing),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { option ->
                    val selected = option.id == selectedFontId
                    // Every chip and every Spacer has weight 1, so the five slots in a row share
                    // the width evenly; isPlusActive receives the unlocked flag for each chip
                    // alike.
                    ConfigChip(
                        arbiter = arbiter,
                        isSelected = selected,
                        isPlusActive = unlocked,
                        modifier = Modifier.weight(1f),
                        contentDescription = option.displayName,
                        onClick = {
                            if (unlocked) {
                                // Tapping the selected font again clears the selection
                                onSelect(if (selected) null else option.id)
                            } else {
                                // In the locked state the chip is still tappable, but onSelect is
                                // never called, so the selected font stays as it was.
                                onLockedTap()
                            }
                        },
                    ) {
                        // The text color is the value the chip passes into this content lambda; no
                        // wrapping and one line with an ellipsis keep long names from making a
                        // chip taller than the others.
                        Text(
                            text = option.displayName,
                            color = it,
                            style = OraTypography.settingValue,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                }
                // Pad incomplete rows so chips keep the same width
                repeat(5 - row.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
