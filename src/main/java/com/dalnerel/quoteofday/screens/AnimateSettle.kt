/*
 * Springs the shell's themeDrag toward a target using the caller's motion preset, suspending until
 * it settles.
 */
package com.dalnerel.quoteofday.screens

import androidx.compose.animation.core.animate
import com.dalnerel.quoteofday.interaction.MotionPreset
import com.dalnerel.quoteofday.interaction.SpringMotion
import com.dalnerel.quoteofday.state.ShellState

internal suspend fun animateSettle(shell: ShellState, target: Float, preset: MotionPreset) {
    // Starting from the live themeDrag lets the spring pick up wherever the drag left it.
    animate(
        initialValue = shell.themeDrag,
        targetValue = target,
        animationSpec = SpringMotion.spec(preset),
    ) { value, _ ->
        shell.themeDrag = value
    }
}
