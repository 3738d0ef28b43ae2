/*
 * Draws a right-aligned row of round icon buttons whose vertical position follows a progress
 * value, plus a standalone button with the same look. FloorChrome gets the row's offset from
 * chromeOffsetYDp and wraps each icon in ChromeButton, which sends presses through
 * ArbitratedPressButton with the one arbiter shared by the whole row. ChromeCircleButton instead
 * tracks presses with its own interaction source. Both paths end in ChromeCircle, which draws the
 * translucent disc and lowers its opacity while pressed.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.dalnerel.quoteofday.R
import com.dalnerel.quoteofday.designsystem.HomeMetrics
import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.interaction.GestureArbiter

/**
 * The row of floating chrome buttons (收藏, 保存到相册, 今天/往期, 设置),
 * right-aligned and moved vertically with [progress] inside the container.
 * Presses go through the [GestureArbiter].
 */
@Composable
fun FloorChrome(
    arbiter: GestureArbiter,
    progress: Float,
    isToday: Boolean,
    containerHeightDp: Float,
    onSettings: () -> Unit,
    onToggleReveal: () -> Unit,
    onSave: () -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    /** Whether the 今天/往期 (toggle) button shows. */
    showToggle: Boolean = true,
) {
    // This offset is the row's top edge. It already has half the hit size taken off, so the
    // buttons' centers land on the point that progress selects.
    val chromeOffset =
        chromeOffsetYDp(progress, containerHeightDp).dp
    // Arrangement.End packs the buttons against the end edge. When the toggle is hidden, 收藏 and
    // 保存到相册 each move one hit size toward the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .offset(y = chromeOffset)
            .padding(end = HomeMetrics.chromeInset),
        horizontalArrangement = Arrangement.End,
    ) {
        // 收藏 leads the set.
        ChromeButton(
            arbiter,
            if (isFavorite) "取消收藏" else "收藏",
            onToggleFavorite,
        ) {
            // ChromeButton puts the label on the hit area's semantics, so the icons here and below
            // pass a null contentDescription.
            Icon(
                painter = painterResource(
                    if (isFavorite) R.drawable.ic_fluent_bookmark_filled
                    else R.drawable.ic_fluent_bookmark,
                ),
                contentDescription = null,
                modifier = Modifier.size(HomeMetrics.chromeIconSize),
            )
        }
        ChromeButton(arbiter, "保存到相册", onSave) {
            Icon(
                Icons.Outlined.FileDownload,
                contentDescription = null,
                modifier = Modifier.size(HomeMetrics.chromeIconSize),
            )
        }
        // The 今天↔往期 toggle; its label flips with the state.
        if (showToggle) {
            // The label names the current state (今天 while isToday is true), not the state a tap
            // switches to.
            ChromeButton(
                arbiter,
                if (isToday) "今天" else "往期",
                onToggleReveal,
            ) {
                Icon(Icons.Outlined.SwapVert, contentDescription = null,
                    modifier = Modifier.size(HomeMetrics.chromeIconSize))
            }
        }
        ChromeButton(arbiter, "设置", onSettings) {
            Icon(Icons.Outlined.Settings, contentDescription = null,
                modifier = Modifier.size(HomeMetrics.chromeIconSize))
        }
    }
}

/** Vertical offset (dp) of the chrome row: the hit area's center travels between
 *  the edge insets of the container as [progress] (clamped to 0..1) goes from 0 to 1. */
internal fun chromeOffsetYDp(progress: Float, containerHeightDp: Float): Float {
    // Dp.value gives plain floats for the arithmetic. For example, with an inset of 20, a
    // container of 600 and a hit size of 48, travel is 560. Progress 0.5 gives 20 + 280 − 24 =
    // 276. Progress 0 gives −4. Progress 1.5 is clamped to 1 and gives 556.
    val inset = HomeMetrics.chromeEdgeInset.value
    val travel = containerHeightDp - inset * 2
    return inset + progress.coerceIn(0f, 1f) * travel - HomeMetrics.chromeHitSize.value / 2f
}

/**
 * The outer modifier sets the hit-target size and the spoken label. The inner Box centers the
 * smaller circle in that hit area. The pressed flag that ArbitratedPressButton hands to its
 * content drives the circle's look.
 */
@Composable
private fun ChromeButton(
    arbiter: GestureArbiter,
    label: String,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    ArbitratedPressButton(
        arbiter = arbiter,
        modifier = Modifier
            .size(HomeMetrics.chromeHitSize)
            .semantics { contentDescription = label },
        onClick = onClick,
    ) { pressed ->
        Box(
            modifier = Modifier.size(HomeMetrics.chromeHitSize),
            contentAlignment = Alignment.Center,
        ) {
            ChromeCircle(pressed = pressed, icon = icon)
        }
    }
}

/**
 * A chrome-style circle button with a plain click and no indication,
 * for use outside the arbitrated [FloorChrome] row.
 */
@Composable
fun ChromeCircleButton(
    label: String,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    // remember keeps the same source across recompositions, so the pressed state is read from the
    // source that clickable writes to.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // With indication = null there is no ripple, and ChromeCircle's opacity change is the only
    // press feedback.
    Box(
        modifier = Modifier
            .size(HomeMetrics.chromeHitSize)
            .semantics { contentDescription = label }
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        ChromeCircle(pressed = pressed, icon = icon)
    }
}

@Composable
private fun ChromeCircle(
    pressed: Boolean,
    icon: @Composable () -> Unit,
) {
    // The background alpha is 0.9 at rest and 0.6 while pressed, so a press makes the disc more
    // see-through.
    Box(
        modifier = Modifier
            .size(HomeMetrics.chromeCircleSize)
            .background(
                OraColors.backgroundSecondary.copy(alpha = if (pressed) 0.6f else 0.9f),
                CircleShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Material3 Icon tints with LocalContentColor when it gets no explicit tint. Providing
        // textSecondary here colors every icon slot without each caller passing a tint.
        CompositionLocalProvider(LocalContentColor provides OraColors.textSecondary) {
            icon()
        }
    }
}
