package com.dalnerel.quoteofday.personal

import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Rules for identifying, normalising, dating and merging collected quotes.
 */
object PersonalQuotes {

    /** Prefix for ids derived from a hash of the quote's own fields. */
    private const val LOCAL_PREFIX = "local:"

    // Prefix for externally supplied ids, keeping them disjoint from
    // locally-derived ones.
    private const val EXTERNAL_PREFIX = "weread:"

    /**
     * Dates are resolved in China time, regardless of the device's timezone.
     */
    val CHINA_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

    /**
     * NUL between hash fields keeps neighbours apart: title "ab" with chapter "c" hashes
     * differently from "a" with "bc", unless a field contains NUL.
     */
    private const val SEPARATOR = "\u0000"

    /**
     * Stable identity for a quote.
     *
     * An external id wins. Only when there is none do we fall back to a hash
     * of book title, chapter, date and text.
     */
    fun idFrom(
        externalId: String?,
        bookTitle: String,
        text: String,
        chapter: String? = null,
        createdAt: LocalDate? = null,
    ): String {
        val ext = externalId?.trim().orEmpty()
        if (ext.isNotEmpty()) {
            // The prefix is added only once, so "42" and "weread:42" give the same id; surrounding
            // whitespace is ignored.
            return if (ext.startsWith(EXTERNAL_PREFIX)) ext else EXTERNAL_PREFIX + ext
        }
        // A missing chapter or date hashes like an empty one; text is hashed exactly as passed, so
        // any change in its normalisation changes the id.
        val basis = listOf(bookTitle, chapter.orEmpty(), createdAt?.toString().orEmpty(), text)
            .joinToString(SEPARATOR)
        // Sixteen hex characters keep the first 64 bits of the digest.
        return LOCAL_PREFIX + sha1(basis).take(16)
    }

    /**
     * Normalise a quote body for storage and hashing.
     *
     * Line endings are unified but **interior line breaks are kept**. Carriage
     * returns, BOMs and zero-width spaces are removed, and each line as well as
     * the whole text is trimmed.
     */
    fun normalizeText(raw: String): String =
        raw
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace("\uFEFF", "")
            .replace("\u200B", "")
            .lines()
            .map { it.trim() }
            .joinToString("\n")
            .trim()

    /**
     * Convert epoch seconds into a date in [CHINA_ZONE].
     */
    fun epochSecondsToDate(seconds: Long): LocalDate =
        Instant.ofEpochSecond(seconds).atZone(CHINA_ZONE).toLocalDate()

    /** `2026年5月6日` / `2026/5/6` / `2026-05-06` → LocalDate, tolerant of missing. */
    private val DATE_PATTERN = Regex("(\\d{4})[-/年](\\d{1,2})[-/月](\\d{1,2})日?")

    fun parseDate(raw: String?): LocalDate? {
        if (raw.isNullOrBlank()) return null
        val text = raw.trim()

        // The first date-like match anywhere wins; an impossible date there yields null without
        // trying the ISO fallback.
        DATE_PATTERN.find(text)?.let { match ->
            val (y, m, d) = match.destructured
            return runCatching { LocalDate.of(y.toInt(), m.toInt(), d.toInt()) }.getOrNull()
        }
        return runCatching { LocalDate.parse(text.take(10)) }.getOrNull()
    }

    /**
     * The result of folding fresh incoming quotes into those already stored.
     *
     * [added] counts quotes the store had never seen; [updated] counts ones
     * that already existed and whose fields actually changed.
     */
    data class MergeOutcome(
        val quotes: List<PersonalQuote>,
        val added: Int,
        val updated: Int,
    )

    /**
     * Merge [incoming] into [existing] by [PersonalQuote.id].
     *
     * Existing values are kept; incoming values only fill in a blank book
     * title or missing author, chapter, note, date and link.
     */
    fun merge(existing: List<PersonalQuote>, incoming: List<PersonalQuote>): MergeOutcome {
        /**
         * Existing quotes keep their order and position; new ones are appended in arrival order.
         */
        val byId = LinkedHashMap<String, PersonalQuote>(existing.size + incoming.size)
        existing.forEach { byId[it.id] = it }

        var added = 0
        var updated = 0
        incoming.forEach { incomingQuote ->
            val prior = byId[incomingQuote.id]
            // A repeated id within incoming merges into its earlier copy rather than counting as
            // added twice.
            if (prior == null) {
                byId[incomingQuote.id] = incomingQuote
                added++
            } else {
                // Text and id always stay as stored; only blank or missing fields are filled.
                val merged = prior.copy(
                    bookTitle = prior.bookTitle.ifBlank { incomingQuote.bookTitle },
                    author = prior.author ?: incomingQuote.author,
                    chapter = prior.chapter ?: incomingQuote.chapter,
                    note = prior.note ?: incomingQuote.note,
                    createdAt = prior.createdAt ?: incomingQuote.createdAt,
                    link = prior.link ?: incomingQuote.link,
                )
                // Data-class equality, so only a filled gap counts as an update.
                if (merged != prior) updated++
                byId[incomingQuote.id] = merged
            }
        }
        return MergeOutcome(byId.values.toList(), added, updated)
    }

    private fun sha1(text: String): String =
        MessageDigest.getInstance("SHA-1")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
