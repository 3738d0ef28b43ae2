/*
 * A suspending wrapper that records through ConfigStore that the first-launch letter was shown.
 */
package com.dalnerel.quoteofday.screens

import android.content.Context

import com.dalnerel.quoteofday.data.ConfigStore

internal suspend fun markFirstLaunchLetterShown(context: Context) {
    ConfigStore.markFirstLaunchLetterShown(context)
}
