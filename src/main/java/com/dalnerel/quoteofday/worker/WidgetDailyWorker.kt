/*
 * Runs a network-constrained background job that syncs status and day data, refreshes all widgets,
 * then re-arms itself for the next 01:10 in the Asia/Shanghai zone. enqueueNow queues an immediate
 * one-off run. scheduleNextRun queues a delayed unique run, sets an exact wakeup alarm to a
 * broadcast receiver when allowed, and starts reminder reconciliation. Each successful doWork
 * calls scheduleNextRun, so the chain advances one day at a time.
 */
package com.dalnerel.quoteofday.worker

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.dalnerel.quoteofday.network.DayPayloadSync
import com.dalnerel.quoteofday.network.PlusStatusSync
import com.dalnerel.quoteofday.receiver.DailyAlarmReceiver
import com.dalnerel.quoteofday.reminder.DailyReminder
import com.dalnerel.quoteofday.widget.WidgetUpdater
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 定时任务：每天北京时间 01:10 执行同步并刷新 Widget
 */
class WidgetDailyWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        /**
         * A fixed request code yields the same PendingIntent each time, so a new exact alarm
         * replaces the previous one rather than adding another.
         */
        private const val ALARM_REQUEST_CODE = 7110

        private const val WORK_NAME = "oracle_daily_fetch_0110"

        fun enqueueNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<WidgetDailyWorker>()
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    30L,
                    TimeUnit.MINUTES
                )
                .build()

            // The "_now" suffix keeps this run apart from the scheduled chain, and KEEP ignores
            // the call while an earlier immediate run is still pending or running.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "${WORK_NAME}_now",
                ExistingWorkPolicy.KEEP,
                request
            )
        }

        /**
         * 安排下一次“目标时刻”（北京时间 01:10）的任务
         */
        fun scheduleNextRun(context: Context) {
            val now = ZonedDateTime.now(CHINA_ZONE)
            var target = now
                .withHour(1)
                .withMinute(10)
                .withSecond(0)
                .withNano(0)

            // At exactly 01:10:00 the target is not in the future, so it moves to tomorrow; at
            // 00:30 it stays today and the delay is 40 minutes.
            if (!now.isBefore(target)) {
                target = target.plusDays(1)
            }

            // The floor stops a near-zero delay: at 01:09:30 the 30 seconds left become 60.
            val initialDelaySeconds = Duration
                .between(now, target)
                .seconds
                .coerceAtLeast(60L)

            val request = OneTimeWorkRequestBuilder<WidgetDailyWorker>()
                .setInitialDelay(initialDelaySeconds, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    30L,
                    TimeUnit.MINUTES
                )
                .build()

            // REPLACE drops any earlier pending scheduled request, so repeated calls keep a single
            // queued daily run.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
            scheduleExactAlarm(context, target.toInstant().toEpochMilli())
            // Launched on a fresh scope not tied to any caller, and runCatching swallows
            // reconciliation failures so they never affect scheduling.
            CoroutineScope(Dispatchers.IO).launch {
                runCatching {
                    DailyReminder.reconcileFromConfig(context)
                }
            }
        }

        private fun scheduleExactAlarm(context: Context, triggerAtMillis: Long) {
            val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
            // From Android 12 exact alarms need permission; without it only the WorkManager
            // request remains.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !alarmManager.canScheduleExactAlarms()
            ) {
                return
            }
            val intent = Intent(context, DailyAlarmReceiver::class.java)
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                ALARM_REQUEST_CODE,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            try {
                // A SecurityException, for example if the permission is withdrawn after the check,
                // is swallowed and the alarm is simply skipped.
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAtMillis,
                    pendingIntent
                )
            } catch (_: SecurityException) {
            }
        }

        /**
         * A fixed region zone keeps the target at the same wall-clock time whatever the device's
         * own time zone is.
         */
        private val CHINA_ZONE = ZoneId.of("Asia/Shanghai")
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // 先同步 Plus 状态，失败时忽略
            runCatching {
                PlusStatusSync.sync(applicationContext)
            }
            // An exception from here onward lands in the catch below and makes WorkManager retry
            // with the linear 30-minute backoff.
            DayPayloadSync.syncWidget(applicationContext)
            WidgetUpdater.refreshAll(applicationContext)
            // Reached only when both steps above finish without throwing; on retry the next day is
            // not scheduled until a later attempt succeeds.
            scheduleNextRun(applicationContext)
            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
