/*
 * Handles the large widget's mood-switch broadcast after the base provider's normal handling. A
 * click only counts when it has the switch action, an accepted package, a mood extra and an active
 * Plus config. The chosen mood is then toggled, written to history under the stored payload date,
 * and every widget is refreshed.
 */
package com.dalnerel.quoteofday.widget

import android.content.Context
import android.content.Intent
import android.util.Log
import com.dalnerel.quoteofday.data.HistoryStore
import java.time.LocalDate
import kotlinx.coroutines.runBlocking

/** 大号 Widget：带心情切换 */
class OracleLargeWidgetProvider : BaseOracleWidgetProvider(WidgetRenderer.WidgetFamily.LARGE) {

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action != ACTION_SWITCH_MOOD) return

        // 防伪：指定了包名的广播只接受本应用发出的
        val sender = intent.`package`
        // An intent with no package set passes this check; only a package different from this
        // app's is rejected.
        if (sender != null && sender != context.packageName) {
            Log.w("QoDWidget", "switch mood rejected: sender=$sender")
            return
        }

        val moodId = intent.getStringExtra("extra_mood") ?: return
        val config = WidgetDataStore.loadConfig(context)
        if (!config.isPlusActive) return          // Free 用户忽略心情点击

        // 闭环：再次点击当前已选心情则取消（写 null）；否则写新心情
        val activeMood = if (config.selectedMood == moodId) null else moodId

        val dateStr = WidgetDataStore.localPayloadDate(context)
        // A missing or unparseable date skips the history write, but the widgets are still
        // refreshed below.
        val date = dateStr?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        if (date != null) {
            // runBlocking holds the receiver thread until setMood returns, so the refresh below
            // reads the stored mood.
            runBlocking { HistoryStore.setMood(context, date, activeMood) }
        }

        WidgetUpdater.refreshAll(context)
    }

    companion object {
        const val ACTION_SWITCH_MOOD = "com.dalnerel.quoteofday.ACTION_SWITCH_MOOD"
    }
}
