package com.dalnerel.quoteofday.card

import android.graphics.RectF

/**
 * The fit engine's whole output: positioned [runs], the almanac [divider], the
 * [AlmanacBackdrop] geometry and the mood frame.
 */
class CardLayout(
    val runs: List<CardTextRun>,
    /**
     * The almanac divider rectangle; `null` when there is none.
     */
    val divider: RectF?,
    /**
     * Backdrop bands painted behind the almanac; may be empty.
     */
    val backdrops: List<AlmanacBackdrop>,
    /**
     * Frame drawn around the mood labels; `null` when there is none.
     */
    val moodFrame: RectF?,
)
