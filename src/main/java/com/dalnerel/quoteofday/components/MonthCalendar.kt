package com.dalnerel.quoteofday.components

import java.time.LocalDate
import java.time.ZoneId

/**
 * Pure calendar logic for the month grid: geometry derived from the screen
 * size, the grid cells of a month, and Chinese date labels.
 */
object MonthCalendar {
    /** Labels as rendered on screen, `["日", "一", ..., "六"]`, starting on Sunday. */
    val weekdayLabels: List<String> = listOf("日", "一", "二", "三", "四", "五", "六")
    const val GRID_SPACING_DP = 8
    const val GRID_HEIGHT_DP = 300f
    const val GRID_MIN_HEIGHT_DP = 150f
    const val HEADER_HEIGHT_DP = 62f
    const val DETAIL_CARD_HEIGHT_DP = 158f
    const val DETAIL_TAIL_DP = 24f
    const val DETAIL_MIN_GAP_DP = 40f

    private val weekdayNames = listOf(
        "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日",
    )

    fun gridHeightFor(screenHeightDp: Float): Float {
        // Non-positive heights fall back to the full grid height instead of being clamped.
        if (screenHeightDp <= 0f) return GRID_HEIGHT_DP
        // Space left after header, detail card, tail and minimum gap, clamped to 150..300: an
        // 800dp screen leaves 516 and gets 300; a 400dp screen leaves 116 and gets 150.
        return (screenHeightDp - HEADER_HEIGHT_DP - DETAIL_CARD_HEIGHT_DP - DETAIL_TAIL_DP - DETAIL_MIN_GAP_DP)
            .coerceIn(GRID_MIN_HEIGHT_DP, GRID_HEIGHT_DP)
    }

    fun cellEdgeDp(rowCount: Int, gridWidthDp: Float, gridHeightDp: Float): Float {
        if (rowCount <= 0 || gridWidthDp <= 0f || gridHeightDp <= 0f) return 0f
        // Seven columns share six gaps; taking the smaller limit keeps cells square and within
        // both bounds, e.g. 360dp wide gives (360 - 48) / 7 ≈ 44.6.
        val widthLimited = (gridWidthDp - GRID_SPACING_DP * 6) / 7f
        val heightLimited = (gridHeightDp - GRID_SPACING_DP * (rowCount - 1)) / rowCount
        return minOf(widthLimited, heightLimited)
    }

    fun monthStart(date: LocalDate): LocalDate = date.withDayOfMonth(1)

    fun previousMonth(month: LocalDate): LocalDate = monthStart(month).minusMonths(1)

    fun nextMonth(month: LocalDate): LocalDate = monthStart(month).plusMonths(1)

    /** Number of rows the grid needs for [month] (4 to 6). */
    fun rowCountFor(month: LocalDate): Int {
        val first = monthStart(month)
        // DayOfWeek.value runs Monday=1 to Sunday=7; % 7 puts Sunday in column 0 to match
        // weekdayLabels, so a month starting Wednesday gets 3 blanks.
        val leadingBlanks = first.dayOfWeek.value % 7
        val total = leadingBlanks + first.lengthOfMonth()
        // Ceiling division: 3 blanks + 31 days = 34 cells gives 5 rows.
        return (total + 6) / 7
    }

    /**
     * Flat cell array for [month]'s grid. `null` = empty cell;
     * otherwise the day's `LocalDate`. `.size` tracks [rowCountFor] * 7.
     */
    fun cells(month: LocalDate): List<LocalDate?> {
        val first = monthStart(month)
        val leadingBlanks = first.dayOfWeek.value % 7
        val daysInMonth = first.lengthOfMonth()
        val rowCount = rowCountFor(first)
        return (0 until rowCount * 7).map { index ->
            val day = index - leadingBlanks + 1
            if (day in 1..daysInMonth) first.plusDays((index - leadingBlanks).toLong()) else null
        }
    }

    /** True when [date] lies after [today]. */
    fun isFuture(date: LocalDate, today: LocalDate): Boolean = date.isAfter(today)

    /** Two dates in the same Gregorian month. */
    fun isSameMonth(lhs: LocalDate, rhs: LocalDate): Boolean =
        lhs.year == rhs.year && lhs.monthValue == rhs.monthValue

    /** "年" suffix for the big header: `"2026年"`. */
    fun yearText(month: LocalDate): String = "${month.year}年"

    fun monthText(monthValue: Int): String = "${monthValue}月"

    /**
     * weekdayNames starts on Monday to follow DayOfWeek.value, unlike the Sunday-first
     * weekdayLabels.
     */
    fun weekdayName(date: LocalDate): String = weekdayNames[date.dayOfWeek.value - 1]

    /** `"4月 25日 · 星期五"`. */
    fun dayLabel(date: LocalDate): String =
        "${date.monthValue}月 ${date.dayOfMonth}日 · ${weekdayName(date)}"

    /** `"2026年4月25日星期五"`. */
    fun accessibilityLabel(date: LocalDate): String =
        "${date.year}年${date.monthValue}月${date.dayOfMonth}日${weekdayName(date)}"

    /** Row height in standard dp. */
    fun rowHeightDp(rowCount: Int): Float =
        (GRID_HEIGHT_DP - GRID_SPACING_DP * (rowCount - 1)) / rowCount

    val CHINA_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
}
