/*
 * Corner radius tokens in dp, from small at 8 up to 18.
 */
package com.dalnerel.quoteofday.designsystem

import androidx.compose.ui.unit.dp

/**
 * 圆角 token。
 */
object Radius {
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 18.dp
}
