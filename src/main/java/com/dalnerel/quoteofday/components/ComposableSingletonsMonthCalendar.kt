/*
 * Holds one composable lambda, built once, that shows a month number as text from
 * MonthCalendar.monthText in the primary color and navTitle style. Its AnimatedContentScope
 * receiver fits it to an AnimatedContent content slot keyed by the month.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.designsystem.OraTypography

internal object ComposableSingletonsMonthCalendar {
    /**
     * EN: Month navigator.
     * ZH: 月份导航器。
     */
    val monthTitle: @Composable AnimatedContentScope.(Int) -> Unit = { month ->
        Text(
            text = MonthCalendar.monthText(month),
            color = OraColors.textPrimary,
            style = OraTypography.navTitle,
        )
    }
}
