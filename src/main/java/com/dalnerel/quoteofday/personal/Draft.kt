/*
 * Mutable holder for one quote being assembled; text is a StringBuilder so content can be appended
 * piecewise.
 */
package com.dalnerel.quoteofday.personal

import java.time.LocalDate

data class Draft(
    var bookTitle: String?,
    var author: String? = null,
    var chapter: String? = null,
    val text: StringBuilder = StringBuilder(),
    var note: String? = null,
    var createdAt: LocalDate? = null,
    var link: String? = null,
)
