package com.dalnerel.quoteofday.designsystem

/**
 * A widget slot's rendering canvas in density-independent pixels.
 */
data class SlotCanvas(val widthDp: Float, val heightDp: Float)
