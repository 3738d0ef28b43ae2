package com.dalnerel.quoteofday.history

import com.dalnerel.quoteofday.data.HistoryRecord
import com.dalnerel.quoteofday.designsystem.Mood
import java.time.LocalDate

/**
 * Renders history records into one readable Markdown document.
 *
 * Pure string-building — no Android dependency, so the format is unit-testable from a bare
 * `List<HistoryRecord>`.
 */
object HistoryExport {

    const val FAVORITE_MARK = "★"

    /** "quote-of-day-<today>.md". */
    fun suggestedFileName(today: LocalDate): String = "quote-of-day-$today.md"

    /** Whole history as Markdown, oldest → newest. */
    fun render(records: List<HistoryRecord>, today: LocalDate): String {
        // Sorting is stable, so records sharing a date keep their input order.
        val sorted = records.sortedBy { it.date }
        val sb = StringBuilder()
        sb.appendLine("# 日签记录")
        sb.appendLine()
        sb.appendLine("导出时间：${today}　共 ${sorted.size} 天")
        // An empty list still gets the header with a count of 0.
        if (sorted.isEmpty()) {
            sb.appendLine()
            sb.appendLine("（还没有记录）")
            return sb.toString()
        }
        sorted.forEach { record ->
            sb.appendLine()
            sb.append("## ").append(record.date)
            if (record.favorite) sb.append("　").append(FAVORITE_MARK)
            sb.appendLine()
            sb.append("> ").appendLine(record.text)
            sb.append("> —— ").append(record.author)
            // Cite the work only when it isn't blank.
            val work = record.work
            if (!work.isNullOrBlank()) {
                sb.append("《").append(work).append("》")
            }
            // Ends the attribution line; each later field starts with its own newline instead.
            sb.appendLine()
            if (record.yi.isNotBlank()) {
                sb.append("\n宜：").append(record.yi)
            }
            if (record.ji.isNotBlank()) {
                sb.append("\n忌：").append(record.ji)
            }
            // Key persisted, label rendered — an unmapped key simply omits the line.
            Mood.fromKey(record.mood)?.let {
                sb.append("\n心情：").append(it.label)
            }
            // Terminates the last field; with no yi, ji or mood this leaves a blank line.
            sb.appendLine()
        }
        return sb.toString()
    }
}
