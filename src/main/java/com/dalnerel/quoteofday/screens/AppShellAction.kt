/*
 * Wraps a history export as a no-argument function. Each call launches a coroutine in the given
 * scope that runs exportHistory with the stored channel, launcher, date and context.
 */
package com.dalnerel.quoteofday.screens

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import com.dalnerel.quoteofday.state.ToastChannel
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.net.Uri

internal class AppShellAction(
    private val scope: CoroutineScope,
    private val channel: ToastChannel,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val date: LocalDate,
    private val context: Context,
) : () -> Unit by {
    /**
     * The cast checks only the launcher's class, not its type arguments, so the launcher passed in
     * must take a String input and return a Uri? result.
     */
    @Suppress("UNCHECKED_CAST")
    scope.launch { exportHistory(channel, launcher as ManagedActivityResultLauncher<String, Uri?>, date, context) }
}
