package com.dalnerel.quoteofday.screens

import android.content.Context
import com.dalnerel.quoteofday.data.ConfigStore
import com.dalnerel.quoteofday.reminder.DailyReminder

/**
 * Turns the daily quote reminder on, then brings the scheduled reminder in
 * line with the stored config.
 */
internal suspend fun enableDailyReminder(context: Context) {
    // Must precede reconcile, or it would schedule against the old enabled value.
    ConfigStore.setDailyReminderEnabled(context, true)
    DailyReminder.reconcileFromConfig(context)
}
