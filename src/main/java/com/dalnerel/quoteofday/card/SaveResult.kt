package com.dalnerel.quoteofday.card

/** Outcome of a save attempt. */
sealed interface SaveResult {
    data object Saved : SaveResult
    /**
     * reason is plain text; no error object is kept.
     */
    data class Failed(val reason: String) : SaveResult
}
