/*
 * Holds six fixed Dp spacing values, from 4dp up to 48dp, read as plain constants.
 */
package com.dalnerel.quoteofday.designsystem

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Spacing scale (4dp step).
 */
object Spacing {
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 16.dp
    val lg: Dp = 24.dp
    val xl: Dp = 32.dp
    /**
     * The gap here is 16dp, twice the 8dp gaps between sm and xl.
     */
    val xxl: Dp = 48.dp
}
