package com.dalnerel.quoteofday.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxSize

// 把"给定 Modifier + contentWidthDp"的历史页渲染函数适配为无参槽形态，
// 以铺满的 Modifier 与舞台宽度调用。
fun historyPageSlot(
    historyPage: @Composable (Modifier, Float) -> Unit,
    stageWidthDp: Float
): @Composable () -> Unit = {
    historyPage(Modifier.fillMaxSize(), stageWidthDp)
}
