package com.dalnerel.quoteofday.data

import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Pure, deterministic year-agnostic countdown math.
 *
 * Only the month and day of an anniversary are used; the next occurrence is
 * recomputed against the real date every call. Cross-year: if the date is
 * already past this year, use next year's occurrence. Feb 29 in a non-leap year
 * is clamped to Feb 28.
 */
object AnniversarySchedule {
    /**
     * Every default "today" is taken in this zone, so countdowns roll over at its midnight
     * whatever the device's zone.
     */
    val CHINA_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

    /** Valid occurrence date of (month, day) in [year], clamping a day past
     * the end of the month (e.g. Feb 29 in a non-leap year) to its last day. */
    fun occurrenceIn(year: Int, month: Int, day: Int): LocalDate =
        LocalDate.of(year, month, day.coerceIn(1, LocalDate.of(year, month, 1).lengthOfMonth()))

    /** The next occurrence of [of]'s month/day on or after [onOrAfter]. */
    fun nextOccurrence(of: LocalDate, onOrAfter: LocalDate = LocalDate.now(CHINA_ZONE)): LocalDate {
        // A date equal to onOrAfter counts as upcoming (0 days); only a strictly earlier date
        // rolls to next year. E.g. Feb 29 checked from 2025-03-01: 2025-02-28 is past, so
        // 2026-02-28.
        val thisYear = occurrenceIn(onOrAfter.year, of.monthValue, of.dayOfMonth)
        return if (thisYear.isBefore(onOrAfter)) occurrenceIn(onOrAfter.year + 1, of.monthValue, of.dayOfMonth) else thisYear
    }

    /** Whole days from [from] until [of]'s next occurrence (0 = today). */
    fun daysUntilNextOccurrence(of: LocalDate, from: LocalDate = LocalDate.now(CHINA_ZONE)): Int =
        ChronoUnit.DAYS.between(from, nextOccurrence(of, from)).toInt()

    /**
     * Ascending by next-occurrence countdown; ties broken by the stable
     * [Anniversary.createdAt] so entries on the same day keep a fixed order.
     */
    fun sorted(items: List<Anniversary>, from: LocalDate = LocalDate.now(CHINA_ZONE)): List<Anniversary> =
        items.sortedWith(compareBy({ daysUntilNextOccurrence(it.date, from) }, { it.createdAt }))

    /** "9月24日" for the anniversary date (month + day). */
    fun monthDayText(of: LocalDate): String = "${of.monthValue}月${of.dayOfMonth}日"

    /** "还有 9 天" / "明天" / "今天" / "已过去". */
    fun countdownText(days: Int): String =
        when {
            // daysUntilNextOccurrence never returns a negative count, so this branch only applies
            // to counts computed elsewhere.
            days < 0 -> "已过去"
            days == 0 -> "今天"
            days == 1 -> "明天"
            else -> "还有 $days 天"
        }
}
