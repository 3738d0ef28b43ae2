/*
 * Holds fixed text styles for the navigation title, section and setting labels, setting values,
 * detail dates and calendar month and day cells. Each style is a size with an optional weight,
 * line height or letter spacing.
 */
package com.dalnerel.quoteofday.designsystem

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Ora 设计系统字体 token。 */
object OraTypography {
    val navTitle = TextStyle(fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 22.sp)
    val sectionLabel = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.6.sp)
    val settingLabel = TextStyle(fontSize = 15.sp, lineHeight = 20.sp)
    val settingValue = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
    val detailDate = TextStyle(fontSize = 13.sp, letterSpacing = 0.4.sp)
    val calMonth = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium)
    val calDay = TextStyle(fontSize = 14.sp)
}
