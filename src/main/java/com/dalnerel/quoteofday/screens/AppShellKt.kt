package com.dalnerel.quoteofday.screens

import android.content.Context
import com.dalnerel.quoteofday.components.HistoryTimelineState
import com.dalnerel.quoteofday.state.ToastChannel
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 切换收藏：IO 线程读写收藏状态（null 表示该天还没有日签），成功后重新载入历史并提示结果。
internal suspend fun applyFavoriteToggle(
    toastChannel: ToastChannel,
    favoriteDate: LocalDate,
    today: LocalDate,
    history: HistoryTimelineState,
    context: Context,
) {
    val newValue = withContext(Dispatchers.IO) { toggleFavoriteForDate(context, favoriteDate) }
    // On null nothing changed, so the history reload is skipped.
    if (newValue == null) {
        toastChannel.show(if (favoriteDate == today) "今天还没有日签，稍后再试" else "这天还没有日签")
        return
    }
    // The history is reloaded before the toast, so the timeline already shows the new favorite
    // state when the message appears.
    history.adopt(withContext(Dispatchers.IO) { loadHistory(context) })
    toastChannel.show(if (newValue) "已收藏" else "已取消收藏")
}
