/*
 * Shows a labelled switch bound to caller-owned state and hands each change's storage write to a
 * caller-supplied runner.
 */
package com.dalnerel.quoteofday.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dalnerel.quoteofday.card.AppearanceScope
import com.dalnerel.quoteofday.data.ConfigStore
import com.dalnerel.quoteofday.designsystem.HomeFamily

/** 「各尺寸独立设置」开关：切换后写入外观作用域（开 → 按尺寸；关 → 全局）。 */
@Composable
internal fun PerSizeAppearanceToggle(
    perSizeAppearance: MutableState<Boolean>,
    persist: (suspend () -> Unit) -> Unit,
    context: Context,
    currentFamily: HomeFamily,
) {
    val perSize = perSizeAppearance.value
    // State is set before persist is called, so the switch flips however the block is later run;
    // the block uses the currentFamily of this composition.
    val onChange: (Boolean) -> Unit = { value ->
        perSizeAppearance.value = value
        persist {
            val scope = if (value) AppearanceScope.PER_SIZE else AppearanceScope.GLOBAL
            ConfigStore.setAppearanceScope(context, scope, currentFamily)
        }
    }
    SettingsToggleRow("各尺寸独立设置", perSize, onChange)
}
