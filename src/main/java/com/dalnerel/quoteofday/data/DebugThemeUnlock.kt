package com.dalnerel.quoteofday.data

import android.content.Context
import com.dalnerel.quoteofday.widget.WidgetDataStore

/**
 * Test hook that presets an active Plus right while enabled; it is currently
 * always disabled.
 */
internal object DebugThemeUnlock {
    const val FLAG_FILE = "theme-unlock"
    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, or 30 days. This is beyond Int range, so the
     * first factor is a Long.
     */
    private const val UNLOCK_WINDOW_MS = 30L * 24 * 60 * 60 * 1000

    fun apply(context: Context, config: WidgetDataStore.Config): WidgetDataStore.Config =
        if (!enabled(context)) config
        else config.run {
            // An already active Plus right keeps its existing expiry.
            if (isPlusActive) this else copy(
                plusExpiresAt = System.currentTimeMillis() + UNLOCK_WINDOW_MS
            )
        }

    private fun enabled(context: Context): Boolean = false
}
