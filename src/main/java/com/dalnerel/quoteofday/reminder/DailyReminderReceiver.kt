/*
 * Handles the reminder alarm broadcast: it books the next alarm from current settings, then posts
 * today's notification, doing both off the main thread.
 */
package com.dalnerel.quoteofday.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** AlarmManager 到点触发：先按当前设置重排明日闹钟，再渲染本次提醒通知。 */
class DailyReminderReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != ACTION_FIRE) return
    val app = context.applicationContext
    // goAsync keeps the broadcast alive past onReceive until finish.
    val pending = goAsync()
    CoroutineScope(Dispatchers.IO).launch {
      try {
        // If this throws, showNow is skipped, but finish still runs.
        DailyReminder.reconcileFromConfig(app)
        DailyReminder.showNow(app)
      } finally {
        pending.finish()
      }
    }
  }

  companion object {
    const val ACTION_FIRE = "com.dalnerel.quoteofday.action.DAILY_REMINDER"
  }
}
