package com.dalnerel.quoteofday.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.dalnerel.quoteofday.designsystem.HomeFamily

/**
 * Captures every argument of settingsScreenContent so the same call can be replayed later as a
 * (Composer, Int) function.
 */
internal class SettingsScreenContentLambda(private val timestamp: Long?, private val action1: Boolean, private val action2: String, private val action3: HomeFamily, private val action4: () -> Unit, private val action5: () -> Unit, private val onToggle: (Boolean) -> Unit, private val action7: () -> Unit, private val action8: () -> Unit, private val action9: () -> Unit, private val action10: () -> Unit, private val action11: () -> Unit, private val modifier: Modifier, private val mask: Int, private val mask1: Int, private val mask2: Int) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are positional, so their order must match settingsScreenContent exactly;
        // composer and changed come from the caller and go last.
        settingsScreenContent(
            timestamp,
            action1,
            action2,
            action3,
            action4,
            action5,
            onToggle,
            action7,
            action8,
            action9,
            action10,
            action11,
            modifier,
            mask,
            mask1,
            mask2,
            composer,
            changed,
        )
    }
}
