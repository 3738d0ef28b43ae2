/*
 * Builds the month-by-month view of history records and picks which record or date a screen should
 * use. Record lookups sort the input by date through ordered, so callers may pass records in any
 * order. The month list, monthIndex and clampMonth all treat the range from the oldest record's
 * month to the newest one's as the valid span. saveTarget and targetDate depend only on whether
 * history is open, the selected date and today. Everything is stateless, and each call works on
 * the lists it is given.
 */
package com.dalnerel.quoteofday.components

import com.dalnerel.quoteofday.data.HistoryRecord
import com.dalnerel.quoteofday.designsystem.HomeFamily

import java.time.LocalDate

object HistoryTimeline {
    /**
     * sortedBy returns a new list and is stable, so records that share a date keep their input
     * order.
     */
    fun ordered(records: List<HistoryRecord>): List<HistoryRecord> =
        records.sortedBy { it.date }

    fun months(
        records: List<HistoryRecord>,
        today: LocalDate,
    ): List<LocalDate> {
        val ordered = ordered(records)
        // With no records the timeline still has one entry, the month that contains today.
        if (ordered.isEmpty()) return listOf(MonthCalendar.monthStart(today))
        val newest = MonthCalendar.monthStart(ordered.last().date)
        val output = mutableListOf<LocalDate>()
        var current = MonthCalendar.monthStart(ordered.first().date)

        // The loop is inclusive of the newest month and fills any gaps; for example, records in
        // mid-November and early February give November, December, January and February.
        while (!current.isAfter(newest)) {
            output += current
            current = current.plusMonths(1)
        }

        return output
    }

    fun monthIndex(
        month: LocalDate,
        months: List<LocalDate>,
    ): Int = if (months.isEmpty()) {
        0
    } else {
        // A month outside the list snaps to an edge: a month earlier than the first entry maps to
        // 0, and any other miss maps to lastIndex.
        months
            .indexOfFirst { MonthCalendar.isSameMonth(it, month) }
            .takeIf { it >= 0 }
            ?: if (month.isBefore(months.first())) 0 else months.lastIndex
    }

    fun clampMonth(
        month: LocalDate,
        records: List<HistoryRecord>,
    ): LocalDate {
        val ordered = ordered(records)
        if (ordered.isEmpty()) return month
        val oldest = MonthCalendar.monthStart(ordered.first().date)
        val newest = MonthCalendar.monthStart(ordered.last().date)
        // A month inside the range is moved to its first day, while one outside it becomes the
        // oldest or newest month start.
        return when {
            month.isBefore(oldest) -> oldest
            month.isAfter(newest) -> newest
            else -> MonthCalendar.monthStart(month)
        }
    }

    fun firstRecord(
        month: LocalDate,
        records: List<HistoryRecord>,
    ): HistoryRecord? = ordered(records).firstOrNull {
        // Because the list is sorted, this is the earliest record within that month, or null if
        // the month has none.
        MonthCalendar.isSameMonth(it.date, month)
    }

    fun firstRecordDate(
        month: LocalDate,
        records: List<HistoryRecord>,
    ): LocalDate? = firstRecord(month, records)?.date

    fun selectedRecord(
        records: List<HistoryRecord>,
        selectedDate: LocalDate?,
    ): HistoryRecord? {
        // With no selection the newest record is used; a given date needs an exact match,
        // otherwise the result is null.
        if (selectedDate == null) return ordered(records).lastOrNull()
        return records.firstOrNull { it.date == selectedDate }
    }

    fun saveTarget(
        historyOpen: Boolean,
        selectedDate: LocalDate?,
        today: LocalDate,
        currentFamily: HomeFamily,
    ): SaveTarget = if (historyOpen) {
        // When history is open, the family is always MEDIUM, whatever currentFamily is.
        SaveTarget(
            date = targetDate(
                historyOpen = historyOpen,
                selectedDate = selectedDate,
                today = today,
            ),
            family = HomeFamily.MEDIUM,
        )
    } else {
        // When history is closed, selectedDate is ignored and the save targets today with the
        // current family.
        SaveTarget(
            date = today,
            family = currentFamily,
        )
    }

    fun targetDate(
        historyOpen: Boolean,
        selectedDate: LocalDate?,
        today: LocalDate,
    ): LocalDate = if (historyOpen && selectedDate != null) {
        selectedDate
    } else {
        today
    }
}
