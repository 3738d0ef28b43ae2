/*
 * Stacks a history page directly above a home page inside a clipped box and shifts both by one
 * amount taken from progress, so 0 shows only home and 1 only history. Both pages keep their full
 * height, and values outside 0..1 push the stack past an edge.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/**
 * 把“历史页 + 首页”当成一个整体滚动的画布：
 * - [progress] 0 → 只露出首页（历史页在上方窗外）；1 → 只露出历史页（首页移到下方窗外）。
 * 每层 Box 用 offset 平移但**不改尺寸**，只影响摆放、不触发重新测量。
 */
@Composable
fun RevealCanvas(
    progress: () -> Float,
    pageHeightDp: Float,
    history: @Composable () -> Unit,
    home: @Composable () -> Unit,
) {
    Box(Modifier.fillMaxSize().clipToBounds()) {
        // Example: an 800 dp page at progress 0.25 gives hiddenDp 600, placing history at -600 dp
        // and home at 200 dp, so 200 and 600 dp of them are visible.
        val hiddenDp = pageHeightDp * (1f - progress())
        // 历史页：一整屏，位于首页上方，随进度增大向下滑入窗内，整体平移不重测。
        Box(
            Modifier.fillMaxWidth().height(pageHeightDp.dp).offset { IntOffset(0, (-hiddenDp).dp.roundToPx()) },
        ) { history() }
        // 首页：紧接在历史页下方，被 clip 框住，随进度增大向下滑出窗外。
        Box(
            Modifier.fillMaxWidth().height(pageHeightDp.dp).offset { IntOffset(0, (pageHeightDp - hiddenDp).dp.roundToPx()) },
        ) { home() }
    }
}
