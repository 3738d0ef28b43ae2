/*
 * Draws a row of ten equal-width slots, one ink-colour dot per entry of
 * `CardAppearanceFactory.inkIds`. Slots past the end of that list get an empty box of the same
 * size. Each dot's colour comes from a light or dark palette chosen by sampling `seed`. Taps go
 * through `ArbitratedPressButton` with the shared `arbiter`. When Plus is active a tap toggles the
 * selection through `onSelect`; otherwise it calls `onLockedTap`.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.dalnerel.quoteofday.card.CardAppearanceFactory
import com.dalnerel.quoteofday.card.ThemeColorSampler
import com.dalnerel.quoteofday.designsystem.HomeMetrics
import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.interaction.GestureArbiter

@Composable
fun InkDotRow(
    arbiter: GestureArbiter,
    selectedId: String?,
    seed: Int,
    isPlusActive: Boolean,
    onSelect: (String?) -> Unit,
    onLockedTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The dark flag decides which palette variant `inkColor` returns for every dot in the row.
    val dark = ThemeColorSampler.isDark(context, seed, "LARGE")

    Row(modifier = modifier.fillMaxWidth()) {
        // The slot count is fixed at ten, so any ids past index nine are not shown.
        repeat(10) { index ->
            val id = CardAppearanceFactory.inkIds.getOrNull(index)
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.Center
            ) {
                if (id == null) {
                    // The placeholder keeps the remaining dots at the same positions as in a full
                    // row.
                    Box(modifier = Modifier.size(HomeMetrics.inkDotSize))
                } else {
                    val selected = id == selectedId

                    // An id with no colour gets a transparent fill, but its border is still drawn.
                    val inkColor = CardAppearanceFactory.inkColor(dark, id)?.let { Color(it) } ?: Color.Transparent

                    ArbitratedPressButton(
                        arbiter = arbiter,
                        onClick = {
                            if (isPlusActive) {
                                // Tapping the dot that is already selected passes null, which
                                // clears the selection.
                                onSelect(if (selected) null else id)
                            } else {
                                onLockedTap()
                            }
                        }
                    ) { pressed ->
                        val alpha = when {
                            // Conditions are checked in order, so the locked state wins. For
                            // example, a locked, selected or pressed dot still gets alpha 0.45.
                            !isPlusActive -> 0.45f
                            pressed -> 0.7f
                            selected -> 1.0f
                            else -> 0.92f
                        }
                        Box(
                            modifier = Modifier
                                .size(HomeMetrics.inkDotSize)
                                .alpha(alpha)
                                .background(inkColor, CircleShape)
                                .border(
                                    if (selected) HomeMetrics.inkSelectedBorder else HomeMetrics.inkBorder,
                                    if (selected) OraColors.textPrimary else OraColors.borderTertiary.copy(alpha = 0.6f),
                                    CircleShape
                                )
                                .semantics { contentDescription = "墨色" }
                        )
                    }
                }
            }
        }
    }
}
