/*
 * Maps each emitted key to a widget slot index and, when the key matches, switches the shell to
 * that size.
 */
package com.dalnerel.quoteofday.screens

import com.dalnerel.quoteofday.designsystem.WidgetSlot
import com.dalnerel.quoteofday.state.ShellState
import kotlinx.coroutines.flow.FlowCollector

internal class ShellSizeCollector(private val shell: ShellState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        WidgetSlot.indexOfKey(value)?.let { target ->
            shell.sizeIndex = target
            // A new size restarts the reveal from zero. Keys with no index leave both fields
            // unchanged.
            shell.revealProgress = 0f
        }
    }
}
