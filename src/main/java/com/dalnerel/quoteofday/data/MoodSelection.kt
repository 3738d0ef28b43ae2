package com.dalnerel.quoteofday.data

import com.dalnerel.quoteofday.widget.WidgetDataStore
import java.time.Instant

/**
 * Applies a Today mood selection to a history record, taking the quote from the
 * given payload when it is for the record's date.
 */
internal object MoodSelection {
    /** A null [mood] clears the selection; [payload] is used only when it matches [record]'s date. */
    fun apply(
        record: HistoryRecord,
        mood: String?,
        payload: WidgetDataStore.DayPayload?,
        updatedAt: Instant,
    ): HistoryRecord {
        // A payload for any other date is ignored, so its quotes never overwrite this record.
        val snapshot = payload?.takeIf { it.date == record.date.toString() }
        val entry = if (mood == null) null else snapshot?.moods?.get(mood)
        return when {
            entry != null -> record.copy(
                text = entry.text,
                author = entry.author,
                work = entry.work,
                mood = mood,
                updatedAt = updatedAt,
            )
            // The mood has no entry in the snapshot, so the record keeps its current quote and
            // only the mood is set.
            mood != null -> record.copy(mood = mood, updatedAt = updatedAt)
            // Clearing the mood restores the day's default quote when the snapshot has one.
            snapshot?.quote != null -> record.copy(
                text = snapshot.quote.text,
                author = snapshot.quote.author,
                work = snapshot.quote.work,
                mood = null,
                updatedAt = updatedAt,
            )
            else -> record.copy(mood = null, updatedAt = updatedAt)
        }
    }
}
