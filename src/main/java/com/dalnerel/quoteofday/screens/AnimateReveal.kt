/*
 * Springs the shell's reveal progress toward a target with the SNAP preset, suspending until the
 * spring settles.
 */
package com.dalnerel.quoteofday.screens

import androidx.compose.animation.core.animate
import com.dalnerel.quoteofday.interaction.MotionPreset
import com.dalnerel.quoteofday.interaction.SpringMotion
import com.dalnerel.quoteofday.state.ShellState

internal suspend fun animateReveal(shell: ShellState, target: Float) {
    // Starting from the current revealProgress lets an interrupted reveal continue without a jump.
    animate(
        initialValue = shell.revealProgress,
        targetValue = target,
        animationSpec = SpringMotion.spec(MotionPreset.SNAP),
    ) { value, _ -> shell.revealProgress = value }
}
