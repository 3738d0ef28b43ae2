/*
 * Shows a centered placeholder for when the day's content is not yet available: a small glyph of
 * four rounded squares stacked above a fixed Chinese notice. EmptyTodayContent lays out the column
 * and passes a size and tint to the private UnavailableGlyph, which draws the shapes on a Canvas.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.designsystem.OraTypography
import com.dalnerel.quoteofday.designsystem.Spacing

@Composable
fun EmptyTodayContent(modifier: Modifier = Modifier) {
    // Fills the available width minus horizontal padding, centers each child horizontally and
    // stacks them from the top.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.md),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        UnavailableGlyph(
            modifier = Modifier.size(40.dp),
            color = OraColors.textTertiary
        )

        Spacer(modifier = Modifier.height(Spacing.md))

        // Center alignment keeps every wrapped line of the notice centered, not just the text
        // block.
        Text(
            text = "新一日的词句与宜忌尚在斟酌，请您稍候再来翻阅。",
            style = OraTypography.detailDate,
            color = OraColors.textSecondary,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun UnavailableGlyph(
    modifier: Modifier,
    color: Color
) {
    Canvas(modifier = modifier) {
        // Two blocks plus one gap of 12% of the width span it exactly: for 100px, unit is 12 and
        // blockSize is 44, and 44 + 12 + 44 = 100. Only the width is read, so the grid relies on a
        // square canvas like the caller's 40.dp.
        val unit = size.width * 0.12f
        val blockSize = (size.width - unit) / 2f
        // The corner radius is 28% of the block side, about 12.3px for a 44px block.
        val corner = CornerRadius(blockSize * 0.28f, blockSize * 0.28f)
        // Each block starts at 0 or blockSize + unit on each axis, forming a 2x2 grid.
        val offsets = listOf(
            Offset(0f, 0f),
            Offset(blockSize + unit, 0f),
            Offset(0f, blockSize + unit),
            Offset(blockSize + unit, blockSize + unit)
        )
        offsets.forEach { offset ->
            drawRoundRect(
                color = color,
                topLeft = offset,
                size = Size(blockSize, blockSize),
                cornerRadius = corner
            )
        }
    }
}
