/*
 * Animates the shell's reveal progress from a starting value to the settle target. It uses a
 * spring spec chosen by the settle preset and writes each frame's value into the shell state.
 */
package com.dalnerel.quoteofday.screens

import androidx.compose.animation.core.animate
import com.dalnerel.quoteofday.interaction.MotionSettle
import com.dalnerel.quoteofday.interaction.SpringMotion
import com.dalnerel.quoteofday.state.ShellState
import kotlinx.coroutines.CoroutineScope

internal class SettleAnimation(
    private val from: Float,
    private val settle: MotionSettle,
    private val shell: ShellState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val to = settle.target
        val spec = SpringMotion.spec(settle.preset)
        // Suspends until the spring comes to rest. If the caller is cancelled, revealProgress
        // keeps the last frame's value.
        animate(from, to, animationSpec = spec) { value, _ ->
            shell.revealProgress = value
        }
    }
}
