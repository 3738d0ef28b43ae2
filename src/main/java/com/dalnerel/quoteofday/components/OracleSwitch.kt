/*
 * Draws an animated two-state toggle: a 38×20 dp rounded track holding a 16 dp round thumb. One
 * transition keyed on checked drives the track, border and thumb colours and the thumb's
 * horizontal offset with the same spring settings, so all four move together. The switch holds no
 * state of its own; a tap only reports the opposite of checked, and the caller must pass the new
 * value back for it to move.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.updateTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The off and on palettes pair up by role; each animateColor below picks one of a pair from the
 * transition's target state.
 */
private val ColorOffBackground = Color(0xFFF5F4F0)
private val ColorOffBorder = Color(0xFFD8D6CE)
private val ColorOffThumb = Color(0xFF7A7870)

private val ColorOnBackground = Color(0xFFDDD5C7)
private val ColorOnBorder = Color(0xFFC5BBA9)
private val ColorOnThumb = Color(0xFF1A1A18)

@Composable
fun OracleSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false
) {
    val transition = updateTransition(targetState = checked, label = "OracleSwitchTransition")
    val animSpec = spring<Color>(dampingRatio = 0.85f, stiffness = 450f)
    val dpSpec = spring<Dp>(dampingRatio = 0.85f, stiffness = 450f)

    val trackColor by transition.animateColor(transitionSpec = { animSpec }, label = "backgroundColor") {
        if (it) ColorOnBackground else ColorOffBackground
    }
    val borderColor by transition.animateColor(transitionSpec = { animSpec }, label = "borderColor") {
        if (it) ColorOnBorder else ColorOffBorder
    }
    val thumbColor by transition.animateColor(transitionSpec = { animSpec }, label = "thumbColor") {
        if (it) ColorOnThumb else ColorOffThumb
    }
    // Travel is 18 dp: with 2 dp start padding the 16 dp thumb spans 2..18 dp when off and 20..36
    // dp when on, leaving 2 dp at each end of the 38 dp track.
    val thumbOffset by transition.animateDp(transitionSpec = { dpSpec }, label = "thumbOffset") {
        if (it) 18.dp else 0.dp
    }

    val trackShape = RoundedCornerShape(10.dp)

    // Clicks are attached only when enabled, not read-only and a callback exists; indication is
    // null, so no ripple is drawn.
    val toggleModifier = if (enabled && !readOnly && onCheckedChange != null) {
        val interaction = remember { MutableInteractionSource() }
        Modifier.clickable(interaction, indication = null, role = Role.Switch, onClick = { onCheckedChange(!checked) })
    } else Modifier

    Box(
        modifier = modifier.size(width = 38.dp, height = 20.dp)
            .alpha(if (enabled && !readOnly) 1f else 0.45f).clip(trackShape).background(trackColor).border(0.75.dp, borderColor, trackShape)
            .then(toggleModifier),
        contentAlignment = Alignment.CenterStart
    ) {
        Box(modifier = Modifier.padding(start = 2.dp).offset(x = thumbOffset).size(16.dp).clip(CircleShape).background(thumbColor))
    }
}
