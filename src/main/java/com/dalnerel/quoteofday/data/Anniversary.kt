package com.dalnerel.quoteofday.data

import java.time.Instant
import java.time.LocalDate

/**
 * One user-defined anniversary. Only the month and day of [date] matter for the
 * schedule: the next occurrence is computed fresh every time against the real
 * date. `createdAt` is the stable tie-break for equal countdowns.
 */
data class Anniversary(
    val id: String,
    val title: String,
    val date: LocalDate,
    val createdAt: Instant,
)
