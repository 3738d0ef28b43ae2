package com.dalnerel.quoteofday.data

/**
 * An anniversary's year-agnostic Gregorian moment (month, day) with its
 * optional title and an optional [kind] tag.
 */
data class AnniversarySignal(
    val month: Int,
    val day: Int,
    val title: String? = null,
    val kind: String? = null,
)
