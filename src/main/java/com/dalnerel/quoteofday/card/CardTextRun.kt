package com.dalnerel.quoteofday.card

/** 一段已占位但尚未逐字排版的文本。 */
class CardTextRun(
    val block: TextBlock,
    val x: Float,
    val y: Float,
    val role: CardTextRole,
)
