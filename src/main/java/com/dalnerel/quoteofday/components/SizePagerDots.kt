/*
 * Draws a row of small round indicator dots, one per index, spaced by the small spacing token. The
 * dot at the selected index uses the primary text color and the others use the secondary border
 * color.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha

import com.dalnerel.quoteofday.designsystem.HomeMetrics
import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.designsystem.Spacing

/**
 * A count of zero or less draws an empty row, and a selectedIndex outside 0 until count highlights
 * no dot.
 */
@Composable
fun SizePagerDots(count: Int, selectedIndex: Int, modifier: Modifier = Modifier) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier.alpha(0.9f),
    ) {
        // For example, count 3 and selectedIndex 1 color dot 1 with the text color and dots 0 and
        // 2 with the border color.
        repeat(count) { i ->
            Box(
                modifier = Modifier
                    .size(HomeMetrics.indicatorDotSize)
                    .background(
                        if (i == selectedIndex) OraColors.textPrimary
                        else OraColors.borderSecondary,
                        CircleShape,
                    ),
            )
        }
    }
}
