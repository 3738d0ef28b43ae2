/*
 * Holds the observable navigation state for the history calendar: the records, the displayed month
 * and the selected day. `adopt` replaces the records and reconciles the month and selection with
 * them. `shiftMonth` and `moveToMonth` step through the month list built from the records and
 * today's date in `CHINA_ZONE`, and `select` sets the day directly. Derived values are recomputed
 * on every read.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dalnerel.quoteofday.data.HistoryRecord

import java.time.LocalDate

/**
 * 历史日历的（月位置 + 选中天）导航状态。
 */
class HistoryTimelineState {
    var records: List<HistoryRecord> by mutableStateOf(emptyList())
        private set
    var month: LocalDate by mutableStateOf(MonthCalendar.monthStart(LocalDate.now(MonthCalendar.CHINA_ZONE)))
        private set
    var selectedDate: LocalDate? by mutableStateOf(null)
        private set

    val months: List<LocalDate>
        get() = HistoryTimeline.months(records, LocalDate.now(MonthCalendar.CHINA_ZONE))

    val monthIndex: Int
        get() = HistoryTimeline.monthIndex(month, months)

    val selectedRecord: HistoryRecord?
        get() = HistoryTimeline.selectedRecord(records, selectedDate)

    fun recordOn(date: LocalDate): HistoryRecord? = records.firstOrNull { it.date == date }

    /** 排序后接管记录；选中天仍在记录中则保留，否则落在最新天。 */
    fun adopt(records: List<HistoryRecord>) {
        val ordered = HistoryTimeline.ordered(records)
        this.records = ordered
        val latest = ordered.lastOrNull()
        if (latest == null) {
            selectedDate = null
            month = MonthCalendar.monthStart(LocalDate.now(MonthCalendar.CHINA_ZONE))
            return
        }
        // A kept selection must match a record's date. If that record was removed, the selection
        // falls to the last record after ordering.
        selectedDate = selectedDate
            ?.let { day -> ordered.firstOrNull { it.date == day }?.date }
            ?: latest.date
        // `selectedDate` cannot be null here, because it was either kept or set to `latest.date`
        // just above.
        month = HistoryTimeline.clampMonth(MonthCalendar.monthStart(selectedDate!!), ordered)
    }

    fun shiftMonth(step: Int) {
        val months = months
        if (months.isEmpty()) return
        // The index is clamped to the month list. For example, index 0 with step -1 stays 0,
        // matches the current index and returns without a change.
        val index = (HistoryTimeline.monthIndex(month, months) + step).coerceIn(0, months.lastIndex)
        if (index == HistoryTimeline.monthIndex(month, months)) return
        moveToMonth(months[index])
    }

    fun moveToMonth(target: LocalDate) {
        month = MonthCalendar.monthStart(target)
        // 换月后选中该月第一条记录；该月无记录时保留原选中天
        val first = HistoryTimeline.firstRecordDate(month, records)
        if (first != null) {
            selectedDate = first
        }
    }

    fun select(date: LocalDate) {
        // Only the day changes here. The month is not moved, and the date is not checked against
        // the records.
        selectedDate = date
    }
}
