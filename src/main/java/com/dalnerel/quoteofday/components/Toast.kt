/*
 * Shows a transient message as a rounded pill that swaps the usual text and background colors, and
 * draws nothing when there is no message.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.designsystem.OraTypography
import com.dalnerel.quoteofday.designsystem.Radius
import com.dalnerel.quoteofday.designsystem.Spacing
import com.dalnerel.quoteofday.state.ToastMessage

@Composable
fun ToastHost(message: ToastMessage?, modifier: Modifier = Modifier) {
    // A null message emits no composable at all, so callers can pass the current state every time
    // and the toast simply vanishes.
    if (message == null) return
    Text(
        text = message.text,
        color = OraColors.backgroundPrimary,
        style = OraTypography.settingValue,
        modifier = modifier
            .background(OraColors.textPrimary.copy(alpha = 0.92f), RoundedCornerShape(Radius.md))
            .padding(horizontal = Spacing.md, vertical = Spacing.sm),
    )
}
