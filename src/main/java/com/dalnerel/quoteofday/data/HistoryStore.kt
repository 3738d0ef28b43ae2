/*
 * Keeps a per-day quote history in one JSON file that is read whole by decode and rewritten whole
 * by write, which sorts entries by date and writes atomically. Readers take no lock. Each change
 * decodes the file, replaces the one entry for its date and writes it back while holding
 * OracleFiles.writeLock, so two concurrent changes cannot drop each other's edit. The
 * Context-taking functions locate the file and use the widget's stored payload to build a record
 * only when that payload is for the same day.
 */
package com.dalnerel.quoteofday.data

import android.content.Context
import com.dalnerel.quoteofday.widget.WidgetDataStore
import java.io.File
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.sync.withLock

object HistoryStore {
    /**
     * Version number written into every encoded file.
     */
    const val VERSION = 1

    /**
     * A missing file and content that fails to decode both give an empty list.
     */
    fun records(file: File): List<HistoryRecord> =
        decode(file).sortedBy { it.date }

    fun record(file: File, date: LocalDate): HistoryRecord? =
        records(file).firstOrNull { it.date == date }

    fun hasRecord(file: File, date: LocalDate): Boolean = record(file, date) != null

    /**
     * month is 1-based like LocalDate.monthValue, so March is 3.
     */
    fun datesInMonth(file: File, year: Int, month: Int): List<LocalDate> = records(file)
        .map { it.date }
        .filter { it.year == year && it.monthValue == month }

    /**
     * Inserts or replaces the day's entry and returns whether the write succeeded; the merge also
     * keeps a stored null mood rather than taking incoming's.
     */
    suspend fun adopt(file: File, incoming: HistoryRecord): Boolean = OracleFiles.writeLock.withLock {
        val records = decode(file).associateBy { it.date }
        val existing = records[incoming.date]
        // A stored entry keeps its own mood and favorite flag
        val merged = incoming.copy(
            mood = if (existing != null) existing.mood else incoming.mood,
            favorite = existing?.favorite ?: incoming.favorite,
        )
        write(file, records.values.filterNot { it.date == incoming.date } + merged)
    }

    fun isFavorite(file: File, date: LocalDate): Boolean = record(file, date)?.favorite == true

    suspend fun toggleFavoriteIn(
        file: File,
        date: LocalDate,
        fallback: HistoryRecord?,
        updatedAt: Instant,
    ): Boolean? = OracleFiles.writeLock.withLock {
        val records = decode(file).associateBy { it.date }
        // The fallback counts only when nothing is stored for the date and it carries that same
        // date; otherwise null is returned and nothing is written.
        val base = records[date] ?: fallback?.takeIf { it.date == date } ?: return@withLock null
        val updated = base.copy(favorite = !base.favorite, updatedAt = updatedAt)
        // Returns the new flag, e.g. true after toggling an unfavorited day, or null if the write
        // failed.
        if (write(file, records.values.filterNot { it.date == date } + updated)) updated.favorite else null
    }

    suspend fun toggleFavorite(context: Context, date: LocalDate, updatedAt: Instant): Boolean? {
        val file = OracleFiles.historyFile(context)
        // The payload is used only when its date string equals the date's ISO form.
        val payload = WidgetDataStore.loadTodayPayload(context)
            ?.takeIf { it.date == date.toString() }
        val fallback = payload?.toRecord(date)
        return toggleFavoriteIn(file, date, fallback, updatedAt)
    }

    suspend fun updateMood(
        file: File,
        date: LocalDate,
        mood: String?,
        updatedAt: Instant,
        payload: WidgetDataStore.DayPayload? = null,
    ): Boolean = OracleFiles.writeLock.withLock {
        val records = decode(file).associateBy { it.date }
        // Never creates an entry: a day with no stored record returns false, leaving creation to
        // the caller.
        val existing = records[date] ?: return@withLock false
        val updated = MoodSelection.apply(existing, mood, payload, updatedAt)
        write(file, records.values.filterNot { it.date == date } + updated)
    }

    suspend fun adoptPayload(context: Context, payload: WidgetDataStore.DayPayload): Boolean {
        // A payload date that does not parse as an ISO date gives false and nothing is written.
        val date = runCatching { LocalDate.parse(payload.date) }.getOrNull() ?: return false
        return adopt(OracleFiles.historyFile(context), payload.toRecord(date))
    }

    suspend fun setMood(context: Context, date: LocalDate, mood: String?) {
        val file = OracleFiles.historyFile(context)
        val payload = WidgetDataStore.loadTodayPayload(context)
            ?.takeIf { it.date == date.toString() }
        val now = Instant.now()
        // updateMood releases the lock before adopt takes it; nesting them would deadlock because
        // the coroutine mutex is not reentrant.
        val saved = updateMood(file, date, mood, now, payload)
        // No stored entry for the day yet: create it from today's payload
        if (!saved && payload != null) {
            adopt(file, MoodSelection.apply(payload.toRecord(date), mood, payload, now))
        }
        // selected_mood is set or removed whatever the history writes returned, and an empty mood
        // counts as clearing it.
        ConfigStore.update(context) { json ->
            if (!mood.isNullOrEmpty()) json.put("selected_mood", mood)
            else json.remove("selected_mood")
        }
    }

    private fun decode(file: File): List<HistoryRecord> =
        if (file.exists()) HistoryRecordJson.decode(file.readText()) ?: emptyList() else emptyList()

    /**
     * Sorting here keeps the file in date order whatever order callers appended entries in.
     */
    private fun write(file: File, records: Collection<HistoryRecord>): Boolean =
        OracleFiles.writeAtomically(file, HistoryRecordJson.encode(VERSION, records.sortedBy { it.date }))

    /**
     * Builds a record with no mood, stamped with the current time.
     */
    private fun WidgetDataStore.DayPayload.toRecord(date: LocalDate) = HistoryRecord(
        date = date,
        text = quote.text,
        author = quote.author,
        work = quote.work,
        yi = yi,
        ji = ji,
        mood = null,
        tier = tier,
        updatedAt = Instant.now(),
    )
}
