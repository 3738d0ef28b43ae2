/*
 * Draws a divider, then a tappable row showing the stored reminder time string; tapping only
 * raises the flag that asks the caller to show the time picker.
 */
package com.dalnerel.quoteofday.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

/** 提醒时间入口。 */
@Composable
internal fun ReminderRowContent(scope: AnimatedVisibilityScope, reminderTime: MutableState<String>, showReminderTimePicker: MutableState<Boolean>) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SettingsDivider()
        // Picker visibility belongs to the caller, and this row never clears the flag.
        SettingsRow(
            "提醒时间",
            reminderTime.value,
            onClick = { showReminderTimePicker.value = true }
        )
    }
}
