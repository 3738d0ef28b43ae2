/*
 * Flow collector that ignores the contents of each pair it receives. Every emission only triggers
 * a fresh read of the history records, which are then handed to the timeline state.
 */
package com.dalnerel.quoteofday.screens

import android.content.Context
import com.dalnerel.quoteofday.components.HistoryTimelineState
import com.dalnerel.quoteofday.data.HistoryStore
import com.dalnerel.quoteofday.data.OracleFiles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class HistoryCollector(
    private val history: HistoryTimelineState,
    private val context: Context,
) : FlowCollector<Pair<String?, Boolean>> {
    // Every emission reloads the whole history file off the main thread.
    override suspend fun emit(value: Pair<String?, Boolean>) {
        // withContext suspends until the whole file is read, so adopt gets the complete list after
        // control returns to the collector's context.
        val records = withContext(Dispatchers.IO) {
            HistoryStore.records(OracleFiles.historyFile(context))
        }
        history.adopt(records)
    }
}
