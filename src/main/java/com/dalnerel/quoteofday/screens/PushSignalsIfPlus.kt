/*
 * A suspending wrapper that delegates to SignalsSync.pushIfPlus with the given context.
 */
package com.dalnerel.quoteofday.screens

import android.content.Context

import com.dalnerel.quoteofday.network.SignalsSync

internal suspend fun pushSignalsIfPlus(context: Context) {
    SignalsSync.pushIfPlus(context)
}
