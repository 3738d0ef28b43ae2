/*
 * Font option with an id, a display name and an optional file name.
 */
package com.dalnerel.quoteofday.designsystem

data class PreviewFont(
    val id: String,
    val displayName: String,
    val fileName: String?,
)
