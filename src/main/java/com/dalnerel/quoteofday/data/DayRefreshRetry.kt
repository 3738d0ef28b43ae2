package com.dalnerel.quoteofday.data

/**
 * Retry and polling timings for refreshing the day's quote.
 */
internal object DayRefreshRetry {
    /** Delays before the quick retries. */
    val quickRetryDelaysMillis = listOf(2_000L, 8_000L)

    /** Number of polls and the interval between them. */
    const val MAX_POLLS = 10
    /**
     * With MAX_POLLS at 10 and 30-second intervals, polling spans about five minutes.
     */
    const val POLL_INTERVAL_MILLIS = 30_000L

    /** Minimum pause between refresh attempts. */
    const val COOLDOWN_MILLIS = 30_000L

    /** Retries unless the status is 429; no status also retries. */
    fun shouldRetry(status: Int?): Boolean = status == null || status != 429
}
