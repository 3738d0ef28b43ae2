/*
 * Appends JSON-lines diagnostic records to daily, size-capped segment files under root, and prunes
 * old or excess segments. Each append runs under one lock. DiagnosticLog.encode builds the line,
 * openSegment picks or rotates the file and may prune, and fitRecord replaces oversize records.
 * The write then refreshes activeBytes. The private vars are shared state that is touched only
 * under that lock.
 */
package com.dalnerel.quoteofday.data.diag

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID

class DiagnosticLogWriter(
    private val root: File,
    private val limits: DiagnosticLog.Limits,
    private val instanceId: String = UUID.randomUUID().toString().take(8),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val lock = Any()
    private var activeDate = ""
    private var segment = 0
    private var activeFile: File? = null
    private var activeBytes = 0L
    private var lastPruneAt = 0L

    @Throws(IOException::class)
    fun append(
        category: String,
        action: String,
        fields: Map<String, Any?>,
    ): File = synchronized(lock) {
        val now = clock()
        val date = utcDate(now)
        val line = DiagnosticLog.encode(category, action, now, fields, limits.maxFieldChars)
        val file = openSegment(date, now)
        val record = fitRecord(line, category, action, now)
        // Errors while creating root, writing or restricting are caught, so append still returns
        // the chosen file and activeBytes stays unchanged.
        runCatching {
            if (!root.isDirectory) root.mkdirs().also { restrict(root, directory = true) }
            val existed = file.exists()
            FileOutputStream(file, true).use { it.write(record.toByteArray(Charsets.UTF_8)) }
            if (!existed) restrict(file, directory = false)
            activeBytes = file.length()
        }
        file
    }

    fun activeSegment(): File? = synchronized(lock) { activeFile }

    private fun openSegment(date: String, now: Long): File {
        val needsRotation = activeFile == null ||
            date != activeDate ||
            activeBytes >= limits.segmentBytes
        if (needsRotation) {
            // On the same UTC day the counter continues, going from s000 to s001 once segmentBytes
            // is reached; a new day restarts it at 0. If a file with that name already exists, its
            // length is kept.
            segment = if (date == activeDate) segment + 1 else 0
            activeDate = date
            activeFile = File(root, "${FILE_PREFIX}$date-$instanceId-s${segment.toString().padStart(3, '0')}.jsonl")
            activeBytes = activeFile?.takeIf(File::exists)?.length() ?: 0
        }
        // Prunes on the first call and after each rotation, and otherwise at most once a minute.
        if (lastPruneAt == 0L || now - lastPruneAt >= PRUNE_INTERVAL_MILLIS || needsRotation) {
            lastPruneAt = now
            prune(now)
        }
        return activeFile ?: File(root, "${FILE_PREFIX}$date-$instanceId-s000.jsonl")
    }

    @Throws(IOException::class)
    private fun fitRecord(
        line: String,
        category: String,
        action: String,
        now: Long,
    ): String {
        val bytes = line.toByteArray(Charsets.UTF_8)
        // The +1 is the newline. With maxRecordBytes 100, a 100-byte line needs 101 bytes and
        // becomes a stub whose only field is dropped = 101.
        return if (bytes.size + 1 <= limits.maxRecordBytes) {
            "$line\n"
        } else {
            DiagnosticLog.encode(
                category = category,
                action = action,
                epochMillis = now,
                fields = mapOf("dropped" to bytes.size + 1),
                maxFieldChars = limits.maxFieldChars,
            ) + "\n"
        }
    }

    private fun prune(now: Long) {
        val files = segments().sortedBy(File::getName)
        // yyyy-MM-dd text compares in the same order as the dates, so segments dated before
        // maxAgeDays ago are deleted, but never the active one.
        val oldest = utcDate(now - limits.maxAgeDays * MILLIS_PER_DAY)
        for (file in files) {
            if (file != activeFile && file.name.dateOf() < oldest) file.delete()
        }
        // Deleted files report length 0, so only the survivors are counted. The oldest-named files
        // then go first until the total fits maxTotalBytes.
        var total = files.sumOf(File::length)
        for (file in files) {
            if (total <= limits.maxTotalBytes) break
            if (file != activeFile) {
                val bytes = file.length()
                if (file.delete()) total -= bytes
            }
        }
    }

    private fun segments(): List<File> =
        root.listFiles { file -> file.isFile && file.name.startsWith(FILE_PREFIX) }?.toList().orEmpty()

    private fun String.dateOf(): String = removePrefix(FILE_PREFIX).take(UTC_DATE_CHARS)

    /**
     * Clears access for everyone, then restores owner read and write, plus execute on directories
     * so they can be entered.
     */
    private fun restrict(file: File, directory: Boolean) {
        runCatching {
            file.setReadable(false, false)
            file.setWritable(false, false)
            file.setExecutable(false, false)
            file.setReadable(true, true)
            file.setWritable(true, true)
            if (directory) file.setExecutable(true, true)
        }
    }

    companion object {
        const val FILE_PREFIX = "diag-v3-"
        private const val UTC_DATE_CHARS = 10
        private const val PRUNE_INTERVAL_MILLIS = 60_000L
        private const val MILLIS_PER_DAY = 86_400_000L

        fun utcDate(epochMillis: Long): String =
            Instant.ofEpochMilli(epochMillis)
                .atZone(ZoneOffset.UTC)
                .toLocalDate()
                .toString()
    }
}
