package com.dalnerel.quoteofday.data

/**
 * Maps [Anniversary] calendar facts into [AnniversarySignal]s, ordered by
 * creation time. Pure.
 */
object AnniversarySignals {
    /**
     * Output follows creation order, not countdown order; kind is never set, so it stays null.
     */
    fun on(items: List<Anniversary>): List<AnniversarySignal> =
        items
            .sortedBy { it.createdAt }
            .map {
                AnniversarySignal(
                    month = it.date.monthValue,
                    day = it.date.dayOfMonth,
                    title = it.title,
                )
            }
}
