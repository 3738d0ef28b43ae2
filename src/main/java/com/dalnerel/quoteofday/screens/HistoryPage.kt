package com.dalnerel.quoteofday.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dalnerel.quoteofday.components.HistoryTimelineState
import com.dalnerel.quoteofday.state.ShellState

// 历史页渲染函数：以 HistoryTimelineState 与 ShellState 渲染 HistoryScreen，
// 月份切换与选择回调都转给 HistoryTimelineState。

fun historyPage(
    history: HistoryTimelineState,
    shell: ShellState
): @Composable (Modifier, Float) -> Unit = { modifier, stageWidthDp ->
    HistoryScreen(
        timeline = history,
        width = stageWidthDp,
        userScrollEnabled = shell.allowsHorizontalPaging,
        onPreviousMonth = { history.shiftMonth(-1) },
        onNextMonth = { history.shiftMonth(1) },
        onMonthChanged = { history.moveToMonth(it) },
        onSelectDate = { history.select(it) },
        modifier = modifier
    )
}
