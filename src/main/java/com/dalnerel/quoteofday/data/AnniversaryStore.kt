/*
 * Keeps anniversaries as one JSON list in the OracleFiles directory. Reads decode the whole file
 * without taking a lock. Each add, update or delete holds the shared OracleFiles.writeLock while
 * it re-reads the full list, builds a new list and rewrites the file atomically, so mutations that
 * take the lock run one at a time.
 */
package com.dalnerel.quoteofday.data

import android.content.Context
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.sync.withLock

/**
 * File boundary for saved anniversaries. Only this file knows
 * where anniversary_records.json lives and how it is written.
 */
object AnniversaryStore {
    fun file(context: Context): File =
        File(OracleFiles.dir(context), "anniversary_records.json")

    /**
     * A missing file gives an empty list, and so does content that AnniversaryJson.decode returns
     * null for.
     */
    fun all(file: File): List<Anniversary> =
        if (!file.exists()) emptyList() else AnniversaryJson.decode(file.readText()) ?: emptyList()

    /** Sorted by the upcoming-anniversary policy. */
    fun ordered(file: File, from: LocalDate = LocalDate.now(ZoneId.of("Asia/Shanghai"))): List<Anniversary> =
        AnniversarySchedule.sorted(all(file), from)

    /**
     * Returns null without touching the file when the trimmed title is blank. It also returns null
     * when the atomic write reports failure.
     */
    suspend fun add(
        file: File,
        title: String,
        date: LocalDate,
        now: Instant = Instant.now(),
        id: String = UUID.randomUUID().toString()
    ): Anniversary? = OracleFiles.writeLock.withLock {
        val trimmed = title.trim()
        if (trimmed.isEmpty()) return@withLock null
        val record = Anniversary(id, trimmed, date, now)
        if (write(file, all(file) + record)) record else null
    }

    suspend fun update(file: File, id: String, title: String, date: LocalDate): Boolean =
        OracleFiles.writeLock.withLock {
            val trimmed = title.trim()
            if (trimmed.isEmpty()) return@withLock false
            val current = all(file)
            // An unknown id leaves the file unwritten and returns false. Otherwise every record
            // with that id gets the new title and date.
            if (current.none { it.id == id }) return@withLock false
            write(
                file,
                current.map {
                    if (it.id == id) it.copy(title = trimmed, date = date) else it
                }
            )
        }

    suspend fun delete(file: File, id: String): Boolean = OracleFiles.writeLock.withLock {
        val current = all(file)
        val kept = current.filter { it.id != id }
        // An unchanged size means no record matched, so the write is skipped. Every record sharing
        // the id is removed at once.
        if (kept.size == current.size) return@withLock false
        write(file, kept)
    }

    /**
     * Titles whose month-day equals [date]'s, oldest first.
     */
    suspend fun titlesOn(file: File, date: LocalDate): List<String> =
        all(file)
            .filter { it.date.monthValue == date.monthValue && it.date.dayOfMonth == date.dayOfMonth }
            .sortedBy { it.createdAt }
            .map { it.title }

    /**
     * The Boolean from writeAtomically is what add, update and delete report to their callers.
     */
    private fun write(file: File, items: List<Anniversary>): Boolean =
        OracleFiles.writeAtomically(file, AnniversaryJson.encode(items))
}
