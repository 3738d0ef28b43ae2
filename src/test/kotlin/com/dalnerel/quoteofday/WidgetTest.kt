/*
 * Robolectric tests that drive the two widget providers, the daily worker, the daily alarm
 * receiver and the reminder receiver through broadcasts, clicks or a direct doWork call, then
 * check the result through Robolectric's shadows of AppWidgetManager, AlarmManager and
 * NotificationManager. Before each test, setUp initialises a test WorkManager and syncs today's
 * payload, so every widget and notification has a quote to show. The placeWidget helper binds an
 * id, broadcasts an update to one provider and then calls waitUntil to pump the main looper until
 * the card bitmap appears. All tests share one application context and one shadow
 * AppWidgetManager.
 */
package com.dalnerel.quoteofday

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.dalnerel.quoteofday.data.ConfigStore
import com.dalnerel.quoteofday.data.OracleFiles
import com.dalnerel.quoteofday.network.DayPayloadSync
import com.dalnerel.quoteofday.receiver.DailyAlarmReceiver
import com.dalnerel.quoteofday.reminder.DailyReminderReceiver
import com.dalnerel.quoteofday.widget.OracleLargeWidgetProvider
import com.dalnerel.quoteofday.widget.OracleSmallWidgetProvider
import com.dalnerel.quoteofday.widget.WidgetDataStore
import com.dalnerel.quoteofday.worker.WidgetDailyWorker
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 20, 21 and 11's receiver: the widgets, the daily fetch and the reminder notification. */
@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))

    @Before
    fun setUp() {
        // Runs before WorkManager is set up and before the payload sync, which the widget and
        // reminder tests rely on.
        StandIn.start()
        // Gives WorkManager.getInstance a test instance whose work runs on a synchronous executor,
        // so the tests can read unique work by name.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        runBlocking { DayPayloadSync.syncToday(context) }
    }

    /** Lets the main looper and the widget's background update run until [done]. */
    private fun waitUntil(done: () -> Boolean) {
        // Allows 20 seconds in all. The condition is checked before each idle, so a condition that
        // is already true returns at once.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // The idle runs tasks posted to the main thread, and the sleep gives background work
            // time to post its result.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Gives null if the view is missing, has no drawable, or its drawable is not a bitmap, so
     * callers can poll on it.
     */
    private fun bitmapIn(root: View, id: Int) = ((root.findViewById<ImageView>(id))?.drawable as? BitmapDrawable)?.bitmap

    /**
     * Places a widget and has Android ask its provider for an update, as the launcher does. The
     * intent carries a data URI only so that Robolectric delivers it to the named provider alone
     * (without one it hands an explicit APPWIDGET_UPDATE to every provider whose filter matches).
     */
    private fun placeWidget(provider: Class<out AppWidgetProvider>, id: Int): Int {
        widgets.bindAppWidgetId(id, ComponentName(context, provider))
        // Has the shadow inflate a fresh view on each update instead of reapplying to the old one,
        // so getViewFor shows only what the latest RemoteViews set.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        context.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, provider)
                .setData(Uri.parse("widget:$id"))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
        )
        // The card content bitmap is drawn last in the update, so its presence means the whole
        // update has finished.
        waitUntil { widgets.getViewFor(id)?.let { bitmapIn(it, R.id.iv_card_content) } != null }
        return id
    }

    @Test
    fun everyIdOfTheCommittedRResolvesToItsResource() {
        // Walks R's nested classes (id, drawable and so on) and reads each static field with
        // getInt(null). For example, R.id.widget_root must resolve back to entry "widget_root" of
        // type "id".
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                val id = field.getInt(null)
                assertEquals(field.name, context.resources.getResourceEntryName(id))
                assertEquals(type.simpleName, context.resources.getResourceTypeName(id))
            }
        }
    }

    @Test
    fun updateDrawsTheCardAndATapOpensTheAppAtThatSize() {
        val id = placeWidget(OracleSmallWidgetProvider::class.java, 1)
        val root = widgets.getViewFor(id)
        assertNotNull(bitmapIn(root, R.id.iv_card_bg))
        // The click fires the widget's pending intent, and the shadow records the activity it
        // starts.
        root.findViewById<View>(R.id.widget_root)!!.performClick()
        val opened = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // The small provider must tag the launch with the "small" family.
        assertEquals("small", opened.getStringExtra("com.dalnerel.quoteofday.extra_family"))
    }

    @Test
    fun largeWidgetMoodButtonsSwitchTheMoodOnlyForPlus() {
        val id = placeWidget(OracleLargeWidgetProvider::class.java, 2)
        widgets.getViewFor(id).findViewById<View>(R.id.btn_mood_calm)!!.performClick()
        // Runs the click's work on the main looper before checking that nothing changed.
        shadowOf(Looper.getMainLooper()).idle()
        // Without a Plus expiry, the mood button must leave no mood selected.
        assertNull(WidgetDataStore.loadConfig(context).selectedMood)
        // An ISO instant 30 days ahead counts as active Plus for the second click.
        runBlocking { ConfigStore.setPlusExpiresAt(context, Instant.now().plus(30, ChronoUnit.DAYS).toString()) }
        widgets.getViewFor(id).findViewById<View>(R.id.btn_mood_calm)!!.performClick()
        // The selection is saved off the main thread, so this polls instead of asserting once.
        waitUntil { WidgetDataStore.loadConfig(context).selectedMood == "calm" }
    }

    @Test
    fun dailyWorkerFetchesRefreshesAndReschedules() {
        // With the stored payload deleted, a loaded payload afterwards shows that the worker
        // fetched it again.
        OracleFiles.payloadFile(context).delete()
        // The user allowed exact alarms (SCHEDULE_EXACT_ALARM).
        org.robolectric.shadows.ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Calls doWork directly, bypassing WorkManager scheduling, so the result is the worker's
        // own.
        val result = runBlocking { TestListenableWorkerBuilder<WidgetDailyWorker>(context).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertNotNull(WidgetDataStore.loadTodayPayload(context))
        // single() also asserts that the worker enqueued exactly one next run under this unique
        // name.
        val next = WorkManager.getInstance(context).getWorkInfosForUniqueWork("oracle_daily_fetch_0110").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, next.state)
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The next alarm's trigger time, read in the Asia/Shanghai zone, must fall at 01:10.
        val at = Instant.ofEpochMilli(alarm.triggerAtMs).atZone(ZoneId.of("Asia/Shanghai"))
        assertEquals(1 to 10, at.hour to at.minute)
        assertEquals(DailyAlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }

    @Test
    fun alarmReceiverStartsTheDailyWork() {
        // An explicit broadcast to the receiver, as the alarm's pending intent would send.
        context.sendBroadcast(Intent(context, DailyAlarmReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("oracle_daily_fetch_0110_now").get()
        // Exactly one immediate unique work must exist after the broadcast.
        assertEquals(1, work.size)
    }

    @Test
    fun reminderReceiverRearmsAndPostsTodaysQuote() {
        // The reminder is switched on first, because the receiver should post only when it is
        // enabled.
        runBlocking { ConfigStore.setDailyReminderEnabled(context, true) }
        context.sendBroadcast(Intent(context, DailyReminderReceiver::class.java).setAction(DailyReminderReceiver.ACTION_FIRE))
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        waitUntil { notifications.allNotifications.isNotEmpty() }
        // This payload comes from the sync in setUp.
        val quote = WidgetDataStore.loadTodayPayload(context)!!.quote
        val shown = shadowOf(notifications.allNotifications.single())
        // The title joins author and work with " · ", and the quote text becomes the body.
        assertEquals("${quote.author} · ${quote.work}", shown.contentTitle.toString())
        assertEquals(quote.text, shown.contentText.toString())
        val alarm = shadowOf(context.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        val at = Instant.ofEpochMilli(alarm.triggerAtMs).atZone(ZoneId.of("Asia/Shanghai"))
        val time = ConfigStore.reminderTime(context)
        // The re-armed alarm must fire at the configured reminder hour and minute in
        // Asia/Shanghai.
        assertEquals(time.hour to time.minute, at.hour to at.minute)
    }
}
