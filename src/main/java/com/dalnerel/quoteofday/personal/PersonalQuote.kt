package com.dalnerel.quoteofday.personal

import java.time.LocalDate

/**
 * A quote the user collected (批注 / notes / copied passages).
 */
data class PersonalQuote(
    val id: String,
    val bookTitle: String,
    val author: String?,
    val chapter: String?,
    val text: String,
    val note: String?,
    val createdAt: LocalDate?,
    val link: String?,
)
