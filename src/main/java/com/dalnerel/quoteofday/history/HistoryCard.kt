package com.dalnerel.quoteofday.history

import com.dalnerel.quoteofday.card.CardAppearance
import com.dalnerel.quoteofday.card.CardAppearanceFactory
import com.dalnerel.quoteofday.data.HistoryRecord
import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.widget.WidgetDataStore

// History cards use the medium family layout with otherwise default appearance.
internal val historyCardAppearance = CardAppearance(CardAppearanceFactory.cardFamily(HomeFamily.MEDIUM))

/**
 * Maps a history record to the day payload the card renders. No per-quote attributes are passed.
 */
internal fun HistoryRecord.toCardPayload(): WidgetDataStore.DayPayload =
    WidgetDataStore.DayPayload(
        date.toString(),
        tier,
        WidgetDataStore.QuoteEntry(text, author, work),
        emptyMap(),
        yi,
        ji,
    )
