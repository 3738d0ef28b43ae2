/*
 * Loads the history records off the main thread, then either shows a toast saying nothing can be
 * exported or launches exportLauncher with a date-based suggested file name.
 */
package com.dalnerel.quoteofday.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import com.dalnerel.quoteofday.data.HistoryStore
import com.dalnerel.quoteofday.data.OracleFiles
import com.dalnerel.quoteofday.history.HistoryExport
import com.dalnerel.quoteofday.state.ToastChannel
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportHistory(
    toastChannel: ToastChannel,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    today: LocalDate?,
    context: Context,
) {
    // The file read runs on Dispatchers.IO so the calling coroutine is not blocked by disk access.
    val records = withContext(Dispatchers.IO) {
        HistoryStore.records(OracleFiles.historyFile(context))
    }
    if (records.isEmpty()) {
        toastChannel.show("还没有可导出的记录")
    } else {
        // Requires today to be non-null whenever records exist.
        exportLauncher.launch(HistoryExport.suggestedFileName(today!!))
    }
}
