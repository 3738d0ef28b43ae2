/*
 * Turns a Gregorian date into a lunar month-and-day label using ICU's ChineseCalendar, adding a
 * leap marker when the month is a leap month. Any failure, including an out-of-range index, yields
 * an empty string.
 */
package com.dalnerel.quoteofday.share

import android.icu.util.ChineseCalendar
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date

/** The Chinese lunar date line of the share card's header, e.g. "农历三月初五"; empty when it can't be had. */
object LunarCalendar {
    /**
     * Indexed directly by ChineseCalendar.MONTH, which counts the first month as 0.
     */
    private val MONTHS = arrayOf("正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊")
    private val DIGITS = arrayOf("一", "二", "三", "四", "五", "六", "七", "八", "九", "十")

    fun format(date: LocalDate): String = runCatching {
        val calendar = ChineseCalendar()
        // Fixing noon in Shanghai time keeps the lunar day from shifting with the device's zone or
        // near midnight.
        calendar.time = Date.from(date.atTime(12, 0).atZone(ZoneId.of("Asia/Shanghai")).toInstant())
        val month = calendar.get(ChineseCalendar.MONTH)
        val day = calendar.get(ChineseCalendar.DAY_OF_MONTH)
        val leap = if (calendar.get(ChineseCalendar.IS_LEAP_MONTH) == 1) "闰" else ""
        "农历$leap${MONTHS[month]}月${dayName(day)}"
    }.getOrDefault("")

    /**
     * Worked cases: day 10 gives 初十 through DIGITS[9], day 15 gives 十五, and day 23 gives 廿三. Day
     * 30 falls through to 三十.
     */
    private fun dayName(day: Int): String = when {
        day <= 10 -> "初" + DIGITS[day - 1]
        day < 20 -> "十" + DIGITS[day - 11]
        day == 20 -> "二十"
        day < 30 -> "廿" + DIGITS[day - 21]
        else -> "三十"
    }
}
