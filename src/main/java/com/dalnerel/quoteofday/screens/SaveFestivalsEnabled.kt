/*
 * Persists the festivals switch as a suspend call, so callers must run it from a coroutine.
 */
package com.dalnerel.quoteofday.screens

import android.content.Context
import com.dalnerel.quoteofday.data.ConfigStore

/** 节日开关：写入存储。 */
internal suspend fun saveFestivals(context: Context, enabled: Boolean) {
    ConfigStore.setFestivalsEnabled(context, enabled)
}
