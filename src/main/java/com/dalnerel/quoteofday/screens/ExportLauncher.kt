/*
 * Renders the history as text, writes it to the caller-chosen Uri on the IO dispatcher, and
 * reports success or failure with a toast.
 */
package com.dalnerel.quoteofday.screens

import android.content.Context
import android.net.Uri
import com.dalnerel.quoteofday.data.HistoryStore
import com.dalnerel.quoteofday.data.OracleFiles
import com.dalnerel.quoteofday.history.HistoryExport
import com.dalnerel.quoteofday.state.ToastChannel
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportLauncher(
    toastChannel: ToastChannel,
    context: Context,
    today: LocalDate?,
    uri: Uri,
) {
    val ok = withContext(Dispatchers.IO) {
        // Any exception, including a null today or an I/O error, becomes false instead of
        // propagating.
        runCatching {
            val records = HistoryStore.records(OracleFiles.historyFile(context))
            val text = HistoryExport.render(records, today!!)
            // Mode "wt" truncates, so an existing document is replaced rather than appended to,
            // and a null stream counts as failure.
            val stream = context.contentResolver.openOutputStream(uri, "wt")
                ?: return@runCatching false
            // use closes the stream even when the write throws.
            stream.use { it.write(text.toByteArray(Charsets.UTF_8)) }
            true
        }.getOrDefault(false)
    }
    toastChannel.show(if (ok) "已导出记录" else "导出失败，请重试")
}
