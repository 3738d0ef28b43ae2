/*
 * Supplies the card frame used across the app. It is a full-width column clipped to a large
 * rounded shape, filled with the secondary background and outlined by a 0.75 dp hairline in
 * oracleBorderColor. The caller's content sits inside a fixed inner padding.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.designsystem.Radius

/** The hairline colour of the app's cards. */
val oracleBorderColor = Color(0xFFD8D6CE)

/** The app's card frame: secondary background, hairline border, rounded corners. */
@Composable
fun OracleCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The clip and the border share one shape, so the outline follows the clipped corners exactly.
    val shape = RoundedCornerShape(Radius.lg)
    // Modifier order matters here: clipping before background keeps the fill inside the corners,
    // and padding comes last so it insets only the content, not the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(OraColors.backgroundSecondary)
            .border(0.75.dp, oracleBorderColor, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        content = content,
    )
}
