/*
 * Toggles one date's favorite flag through HistoryStore, passing the current instant and returning
 * the store's nullable result.
 */
package com.dalnerel.quoteofday.screens

import android.content.Context
import com.dalnerel.quoteofday.data.HistoryStore
import java.time.Instant
import java.time.LocalDate

internal suspend fun toggleFavoriteForDate(
    context: Context,
    favoriteDate: LocalDate,
): Boolean? = HistoryStore.toggleFavorite(context, favoriteDate, Instant.now())
