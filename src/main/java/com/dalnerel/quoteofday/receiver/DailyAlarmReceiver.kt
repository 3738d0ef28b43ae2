package com.dalnerel.quoteofday.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dalnerel.quoteofday.worker.WidgetDailyWorker

/** The 01:10 exact alarm set by WidgetDailyWorker: starts the daily job. */
class DailyAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        WidgetDailyWorker.enqueueNow(context)
    }
}
