/*
 * Compile-time dp measurements for the mood selector grid.
 */
package com.dalnerel.quoteofday.card

/** 心情选择页像素网格的单一真值。 */
internal object MoodGrid {
    const val COLUMNS = 4
    const val COLUMN_GAP_DP = 4f
    const val ROW_STEP_DP = 30f
    /**
     * Equals ROW_STEP_DP plus CHIP_HEIGHT_DP (30 + 26), exactly two chip rows.
     */
    const val HEIGHT_DP = 56f
    const val CHIP_HEIGHT_DP = 26f
}
