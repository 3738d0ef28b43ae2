/*
 * Runs two suspending steps in sequence, and the second depends on the first.
 */
package com.dalnerel.quoteofday.screens

import android.content.Context
import com.dalnerel.quoteofday.data.ConfigStore
import com.dalnerel.quoteofday.reminder.DailyReminder

/** 提醒时间：写入存储并按配置对齐每日提醒。 */
internal suspend fun saveReminderTime(context: Context, hour: Int, minute: Int) {
    ConfigStore.setReminderTime(context, hour, minute)
    // Must follow the write so that reconciling reads the new hour and minute.
    DailyReminder.reconcileFromConfig(context)
}
