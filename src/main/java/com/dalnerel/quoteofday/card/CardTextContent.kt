package com.dalnerel.quoteofday.card

/** 当日卡片所需文本的唯一来源。 */
class CardTextContent(
    val quote: String,
    val author: String,
    val work: String?,
    val yi: String,
    val ji: String,
)
