/*
 * Carries a possibly null rendered card bitmap alongside a flag marking whether rendering failed.
 */
package com.dalnerel.quoteofday.card

import android.graphics.Bitmap

data class CardRender(
    val bitmap: Bitmap?,
    val isFailure: Boolean,
)
