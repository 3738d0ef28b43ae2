/*
 * Reads all history records from the app's history file through HistoryStore, on the caller's
 * dispatcher.
 */
package com.dalnerel.quoteofday.screens

import android.content.Context
import com.dalnerel.quoteofday.data.HistoryRecord
import com.dalnerel.quoteofday.data.HistoryStore
import com.dalnerel.quoteofday.data.OracleFiles

internal suspend fun loadHistory(context: Context): List<HistoryRecord> {
    return HistoryStore.records(OracleFiles.historyFile(context))
}
