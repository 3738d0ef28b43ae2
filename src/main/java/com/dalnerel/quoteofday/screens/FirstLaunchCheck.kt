/*
 * Suspending callable that returns ConfigStore.firstLaunchLetterShown for the context given at
 * construction.
 */
package com.dalnerel.quoteofday.screens

import android.content.Context
import com.dalnerel.quoteofday.data.ConfigStore
import kotlinx.coroutines.CoroutineScope

internal class FirstLaunchCheck(private val context: Context) {
    suspend operator fun invoke(scope: CoroutineScope): Boolean =
        ConfigStore.firstLaunchLetterShown(context)
}
