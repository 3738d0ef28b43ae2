package com.dalnerel.quoteofday.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

import com.dalnerel.quoteofday.worker.WidgetDailyWorker

import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Per-size provider base class.
 *
 * Each subclass declares which `WidgetFamily` it renders.
 * `AppWidgetProvider.onUpdate` receives ONLY the widget ids for its own receiver.
 */
open class BaseOracleWidgetProvider(private val family: WidgetRenderer.WidgetFamily) : AppWidgetProvider() {
  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    // goAsync keeps the broadcast alive while the update runs off the main thread,
    // bounded by a timeout; the pending result is always finished.
    val pending = goAsync()
    kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Default).launch {
      try {
        // A null result, as on timeout, only logs a warning; the update is skipped, not retried.
        withTimeoutOrNull(UPDATE_TIMEOUT_MILLIS) {
          WidgetUpdater.updateAsync(context, appWidgetManager, family, appWidgetIds)
        } ?: android.util.Log.w("QoDWidget", "update timed out after ${UPDATE_TIMEOUT_MILLIS}ms, skipped")
      } catch (e: Exception) {
        android.util.Log.w("QoDWidget", "update failed: ${e.message}")
      } finally {
        // Runs on success, timeout or failure, so the broadcast is always released.
        pending.finish()
      }
    }
  }

  override fun onEnabled(context: Context) {
    super.onEnabled(context)
    // Runs when the first widget of this provider is placed.
    WidgetDailyWorker.enqueueNow(context)
  }

  /**
   * Re-renders only this one widget id and calls update directly, not the timeout-bounded async
   * path.
   */
  override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
    // Re-render immediately when the widget's size options change.
    WidgetUpdater.update(context, appWidgetManager, family, intArrayOf(appWidgetId))
  }

  private companion object {
    /**
     * Eight seconds, the longest the goAsync broadcast is held open.
     */
    const val UPDATE_TIMEOUT_MILLIS = 8_000L
  }
}
