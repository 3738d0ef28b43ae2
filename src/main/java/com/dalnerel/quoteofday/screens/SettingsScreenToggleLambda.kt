package com.dalnerel.quoteofday.screens

import android.content.Context
import androidx.compose.runtime.MutableState

/** 开关回调：转交 handleSettingsToggle 处理。 */
internal class SettingsScreenToggleLambda(private val onDone: () -> Unit, private val context: Context, private val persist: (Boolean) -> Unit, private val state: MutableState<Boolean>, private val otherState: MutableState<Boolean>) : (Boolean) -> Unit {
    /**
     * Callbacks and both states are fixed at construction; only the toggled value comes from the
     * caller.
     */
    override fun invoke(value: Boolean) {
        handleSettingsToggle(onDone, context, persist, state, otherState, value)
    }
}
