/*
 * Keeps an older entry point that just forwards to WidgetUpdater.refreshAll.
 */
package com.dalnerel.quoteofday.widget

import android.content.Context

/**
 * 兼容入口：统一委托给 WidgetUpdater 刷新所有 Widget。
 */
object OracleWidgetProvider {

    fun updateAllWidgets(context: Context) {
        WidgetUpdater.refreshAll(context)
    }
}
