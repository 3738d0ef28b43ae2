/*
 * Schedules a once-a-day local reminder and builds its notification. reconcile and
 * reconcileFromConfig turn the on/off flag and the hour and minute into the next trigger instant
 * through nextTrigger. scheduleAt then replaces any pending alarm, using an exact idle-permitted
 * alarm when allowed and an inexact one otherwise. When the alarm fires, the receiver calls
 * showNow, which builds title and text from today's widget payload through copyOf. alarmIntent and
 * NOTIFICATION_ID are the shared identities that let clear cancel what scheduleAt and showNow
 * created.
 */
package com.dalnerel.quoteofday.reminder

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dalnerel.quoteofday.data.ConfigStore
import com.dalnerel.quoteofday.widget.WidgetDataStore
import java.time.ZoneId
import java.time.ZonedDateTime

/** 每天定时本地提醒：精确闹钟 + 渲染提醒通知（标题=作者·作品名，文本=语录句子）。 */
object DailyReminder {
  private const val CHANNEL_ID = "daily_reminder"
  const val NOTIFICATION_ID = 10401
  const val ALARM_REQUEST_CODE = 10402

  private const val CHANNEL_NAME = "每日提醒"
  private const val FALLBACK_TITLE = "Quote Of Day"
  private const val FALLBACK_BODY = "今天的日签准备好了。"
  /**
   * Counted in Unicode code points, not UTF-16 chars, so a surrogate pair counts once.
   */
  private const val WORK_TITLE_LIMIT = 10
  private val CHINA_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

  data class Copy(val title: String, val body: String)

  /** 提醒通知文案：有语录时为 作者·作品名(≤10字) / 语录句子；无数据时为兜底文案。 */
  fun copyOf(payload: WidgetDataStore.DayPayload?): Copy {
    // A null payload or a null quote both give the fallback copy.
    val quote = payload?.quote ?: return Copy(FALLBACK_TITLE, FALLBACK_BODY)
    val text = quote.text.trim()
    if (text.isEmpty()) return Copy(FALLBACK_TITLE, FALLBACK_BODY)
    val cleanAuthor = quote.author.trim()
    val cleanWork = (quote.work ?: "").trim()
    // The work is joined to the author only when both are present and the work is short enough;
    // for example, a 12-code-point work with an author yields just the author.
    val title =
      if (
        cleanAuthor.isNotEmpty() &&
          cleanWork.isNotEmpty() &&
          cleanWork.codePointCount(0, cleanWork.length) <= WORK_TITLE_LIMIT
      ) {
        "$cleanAuthor · $cleanWork"
      } else if (cleanAuthor.isNotEmpty()) {
        cleanAuthor
      } else if (cleanWork.isNotEmpty()) {
        cleanWork
      } else {
        FALLBACK_TITLE
      }
    return Copy(title, text)
  }

  /** 计算下一次（中国时区，可注入 now）：当天已过则次日同一时刻，未过则当天。 */
  fun nextTrigger(hour: Int, minute: Int, now: ZonedDateTime = ZonedDateTime.now(CHINA_ZONE)): ZonedDateTime {
    // The date and zone come from now, with seconds and nanos zeroed; for example, now 09:30 and a
    // 08:00 target gives today 08:00. An hour outside 0..23 or a minute outside 0..59 makes
    // withHour or withMinute throw.
    val today = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
    // A now equal to or after the target moves to tomorrow, so firing exactly at 08:00:00 books
    // the next day rather than the same instant.
    return if (now.isBefore(today)) today else today.plusDays(1)
  }

  /** 渲染并投递提醒通知（AlarmManager 触发时由 Receiver 调用）。 */
  fun showNow(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java) ?: return
    // Called on every show; registering a channel with an existing ID does not create a duplicate.
    manager.createNotificationChannel(
      NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
    )
    // Null when the package has no launcher activity, in which case the notification gets no tap
    // action.
    val launch =
      context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
        PendingIntent.getActivity(
          context,
          0,
          it,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      }
    val copy = copyOf(WidgetDataStore.loadTodayPayload(context))
    val notification =
      NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_menu_today)
        .setContentTitle(copy.title)
        .setContentText(copy.body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(copy.body))
        .setAutoCancel(true)
        .apply { launch?.let { setContentIntent(it) } }
        .build()
    manager.notify(NOTIFICATION_ID, notification)
  }

  /** 按开关与时间对齐闹钟：开则（重新）预约，关则取消并收起当前提醒。 */
  fun reconcile(context: Context, enabled: Boolean, hour: Int, minute: Int) {
    if (!enabled) {
      clear(context)
      return
    }
    scheduleAt(context, nextTrigger(hour, minute).toInstant().toEpochMilli())
  }

  /** 取消闹钟并收起当前提醒通知。 */
  fun clear(context: Context) {
    context.getSystemService(AlarmManager::class.java)?.cancel(alarmIntent(context))
    context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
  }

  /**
   * 预约一次闹钟。Android 12+ 可在「精确闹钟」未授权时抛 SecurityException，
   * 此处兜底降级为非精确闹钟，绝不崩溃。返回是否已按目标时刻精确调度。
   */
  fun scheduleAt(context: Context, triggerAtMillis: Long): Boolean {
    val am = context.getSystemService(AlarmManager::class.java) ?: return false
    val pi = alarmIntent(context)
    // Clears the previous alarm first, so at most one reminder alarm for this PendingIntent is
    // pending.
    am.cancel(pi)
    if (canScheduleExact(am)) {
      try {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi)
        return true
      } catch (_: SecurityException) {
        // 授权被撤销等边界：降级，不崩（提醒按系统允许的时机送达）。
      }
    }
    // Also reached after a SecurityException from the exact call; false tells the caller the time
    // is not guaranteed.
    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi)
    return false
  }

  /** 当前是否可按目标时刻精确调度（Android 12+ 需系统精确闹钟授权）。 */
  fun canScheduleExact(manager: AlarmManager, sdkInt: Int = Build.VERSION.SDK_INT): Boolean =
    exactAllowed(sdkInt, sdkInt < 31 || manager.canScheduleExactAlarms())

  /** 重排：读当前开关与时间后对齐闹钟。 */
  suspend fun reconcileFromConfig(context: Context) {
    val settings = ConfigStore.ensureSettingsFlags(context)
    val time = ConfigStore.reminderTime(context)
    reconcile(context, settings.dailyReminderEnabled, time.hour, time.minute)
  }

  /**
   * Same request code, component, action and flags on every call, so cancel here matches the alarm
   * set in scheduleAt.
   */
  fun alarmIntent(context: Context): PendingIntent =
    PendingIntent.getBroadcast(
      context,
      ALARM_REQUEST_CODE,
      Intent(context, DailyReminderReceiver::class.java).apply { action = DailyReminderReceiver.ACTION_FIRE },
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

  /** 纯函数：解析"HH:mm"为 (hour, minute)；格式非法或越界返回 null。 */
  fun parseTime(text: String): Pair<Int, Int>? {
    val parts = text.split(":")
    // The minute must be exactly two characters, but the hour may have one: "7:05" parses, "07:5"
    // does not.
    if (parts.size != 2 || parts[1].length != 2) return null
    val h = parts[0].toIntOrNull() ?: return null
    val m = parts[1].toIntOrNull() ?: return null
    // For example, "24:00" and "12:60" are out of range and give null.
    return if (h in 0..23 && m in 0..59) h to m else null
  }

  /** 纯函数：是否可精确调度，由「SDK」与「系统是否授权」决定（Android 12 起需授权）。 */
  fun exactAllowed(sdkInt: Int, systemAllows: Boolean): Boolean =
    if (sdkInt < 31) true else systemAllows
}
