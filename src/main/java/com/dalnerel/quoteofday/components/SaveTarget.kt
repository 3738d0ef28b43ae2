package com.dalnerel.quoteofday.components

import com.dalnerel.quoteofday.designsystem.HomeFamily
import java.time.LocalDate

/**
 * 保存的目标：哪一天（[date]）、哪种样式（[family]）。
 */
data class SaveTarget(
    val date: LocalDate,
    val family: HomeFamily,
)
