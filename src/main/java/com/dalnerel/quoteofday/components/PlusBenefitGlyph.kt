/*
 * Three composables draw small tinted icons from drawable resources at fixed sizes appended to the
 * caller's modifier, with null content descriptions so accessibility services treat them as
 * decorative.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.dalnerel.quoteofday.R

@Composable
fun PlusBenefitGlyph(
    kind: PlusBenefitGlyphKind,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    // The resource comes from the kind's drawable property, and the icon is drawn at 15.dp, the
    // same size as the checkmark.
    Icon(
        painter = painterResource(kind.drawable),
        contentDescription = null,
        modifier = modifier.size(15.dp),
        tint = tint
    )
}

@Composable
fun PlusSparkle(
    tint: Color,
    modifier: Modifier = Modifier,
) {
    // The sparkle is drawn at 11.dp, smaller than the other two icons.
    Icon(
        painter = painterResource(R.drawable.ic_fluent_sparkle),
        contentDescription = null,
        modifier = modifier.size(11.dp),
        tint = tint
    )
}

@Composable
fun PlusCheckMark(
    tint: Color,
    modifier: Modifier = Modifier,
) {
    Icon(
        painter = painterResource(R.drawable.ic_fluent_checkmark),
        contentDescription = null,
        modifier = modifier.size(15.dp),
        tint = tint
    )
}
