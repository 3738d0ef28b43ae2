/*
 * Immutable holder of a label and a body TextBlock, plus the Float values height, bodyX and
 * padding.
 */
package com.dalnerel.quoteofday.card

class AlmanacRow(
    val label: TextBlock,
    val body: TextBlock,
    val height: Float,
    val bodyX: Float,
    val padding: Float,
)
