package com.dalnerel.quoteofday.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Renders the layout-glyph drawable for [kind] as a 15dp icon tinted with [tint].
 */
@Composable
fun LayoutGlyph(
    kind: LayoutGlyphKind,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    // contentDescription is null, so screen readers skip this glyph; any spoken label must come
    // from the surrounding content.
    Icon(
        painter = painterResource(id = kind.drawable),
        contentDescription = null,
        modifier = modifier.size(15.dp),
        tint = tint,
    )
}
