package com.dalnerel.quoteofday.card

import com.dalnerel.quoteofday.widget.WidgetDataStore

/** 一张卡片渲染所需的全部输入。 */
data class CardRequest(
    val appearance: CardAppearance,
    val payload: WidgetDataStore.DayPayload,
    /** 小部件目标单元格整数宽。 */
    val widthDp: Int,
    /** 小部件目标单元格整数高。 */
    val heightDp: Int,
)
