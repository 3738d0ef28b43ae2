/*
 * Suspending callable that runs SignalsSync.pushIfPlus with the context it was built with.
 */
package com.dalnerel.quoteofday.screens

import android.content.Context
import com.dalnerel.quoteofday.network.SignalsSync
import kotlinx.coroutines.CoroutineScope

internal class SignalsPushAction(private val context: Context) {
    suspend operator fun invoke(scope: CoroutineScope) {
        SignalsSync.pushIfPlus(context)
    }
}
