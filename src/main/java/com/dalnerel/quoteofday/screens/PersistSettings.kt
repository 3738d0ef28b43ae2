package com.dalnerel.quoteofday.screens

import android.content.Context
import com.dalnerel.quoteofday.widget.WidgetUpdater

/**
 * Runs the settings [write] on the IO dispatcher, then refreshes all widgets
 * and notifies [onConfigChanged].
 */
internal suspend fun persistSettings(
    context: Context,
    onConfigChanged: () -> Unit,
    write: suspend () -> Unit,
) {
    kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { write() }
    // Reached only after write completes, and runs back on the caller's dispatcher, not IO.
    WidgetUpdater.refreshAll(context.applicationContext)
    onConfigChanged()
}
