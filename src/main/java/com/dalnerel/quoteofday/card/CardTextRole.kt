/*
 * Tags each placed text run with one role in the card's semantic hierarchy.
 */
package com.dalnerel.quoteofday.card

/** 文本在卡片语义层级中的唯一角色。 */
enum class CardTextRole {
    QUOTE,
    SOURCE,
    YI_BODY,
    JI_BODY,
    YI,
    JI,
    MOOD,
    SELECTED_MOOD,
}
