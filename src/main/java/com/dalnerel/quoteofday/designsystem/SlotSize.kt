package com.dalnerel.quoteofday.designsystem

/** An integer size, used for bitmap dimensions (independent of Compose units). */
data class SlotSize(val widthDp: Int, val heightDp: Int)
