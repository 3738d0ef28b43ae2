/*
 * Wraps the caller's content in a centred box, so a press reaches onClick only if the
 * GestureArbiter has not silenced it. Each gesture's first down, even one already consumed, calls
 * claimPress with this composition's token. The click handler later asks isPressSilenced with that
 * same token, and the content lambda receives the current pressed state. The claim is released
 * when the button leaves composition or the arbiter key changes.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import com.dalnerel.quoteofday.interaction.GestureArbiter

/**
 * A button whose press is claimed through [arbiter] before the shell's drag handling sees the
 * gesture, so a drag that locks an axis silences the click.
 */
@Composable
fun ArbitratedPressButton(
    arbiter: GestureArbiter,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    content: @Composable (pressed: Boolean) -> Unit,
) {
    // A plain identity object that survives recomposition, so claimPress, isPressSilenced and
    // releasePress all name the same owner.
    val token = remember { Any() }
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Keyed on arbiter: a new arbiter disposes the old effect, so the old arbiter's claim is
    // released and no token stays with it.
    DisposableEffect(arbiter) { onDispose { arbiter.releasePress(token) } }
    Box(
        modifier = modifier
            .pointerInput(arbiter) {
                awaitEachGesture {
                    // The Initial pass runs before any handler listening in the Main pass, so the
                    // claim is in place before drag handling can act. requireUnconsumed = false
                    // still claims when another node has consumed the down.
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    arbiter.claimPress(token)
                }
            }
            .clickable(interactionSource = interactionSource, indication = null) {
                // The indication is null, so no ripple is drawn. The press shows only through the
                // pressed flag passed to content.
                if (!arbiter.isPressSilenced(token)) onClick()
            },
        contentAlignment = Alignment.Center,
    ) {
        content(pressed)
    }
}
