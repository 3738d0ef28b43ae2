package com.dalnerel.quoteofday.data

import java.time.Instant
import java.time.LocalDate

/** One day of the history: the quote shown that day, its almanac lines, mood and favourite flag. */
data class HistoryRecord(
    val date: LocalDate,
    val text: String,
    val author: String,
    val work: String?,
    val yi: String,
    val ji: String,
    val mood: String?,
    val tier: String,
    val favorite: Boolean = false,
    val updatedAt: Instant,
)
