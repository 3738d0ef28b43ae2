/*
 * Turns the text of a WeRead JSON export into an ImportReport that holds PersonalQuote entries and
 * a list of issues for each item. parse tries to read the body as a JSON array or object. It sends
 * arrays to fromArray, and sends objects to a reader chosen by the first key that matches. Items
 * with markText go through bookmark, and items with other text keys go through flat. Every issue
 * records the item's 1-based position in its array. Text cleanup, id building and date conversion
 * all come from the PersonalQuotes helpers.
 */
package com.dalnerel.quoteofday.personal

import com.dalnerel.quoteofday.personal.PersonalQuotes.epochSecondsToDate
import com.dalnerel.quoteofday.personal.PersonalQuotes.idFrom
import com.dalnerel.quoteofday.personal.PersonalQuotes.normalizeText
import com.dalnerel.quoteofday.personal.PersonalQuotes.parseDate
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

/**
 * 微信读书导出的 JSON 解析。三种文件:
 *
 * - bookmarks.json:`{ book, chapters[], updated[] }`,划线条目 `markText`
 * - reviews.json:   `{ reviews: [{ review: { abstract, content, chapterTitle, … } }] }`,想法摘要+内容
 * - notebook.json:  `{ books[], totalBookCount }`,书库概览(无划线,仅产生提示)
 *
 * 另接受通用扁平 JSON 数组(text/quote/正文… + title/book/书名… + time/date… +
 * id/bookmarkId…)。reviews 用 `reviewId` 生成 id。完全离线。
 */
object WeReadJsonImport {
    // A flat item's text keys, in the order flatStr tries them.
    private val TEXT_KEYS = arrayOf("text", "quote", "正文", "内容", "原文")

    /**
     * Returns null if the body fails to parse, or if it is an object with no recognised key. Only
     * the first character is checked to choose between array and object.
     */
    fun parse(body: String): ImportReport? {
        val root = runCatching {
            if (body.startsWith("[")) JSONArray(body) else JSONObject(body)
        }.getOrNull() ?: return null
        return when (root) {
            is JSONArray -> fromArray(root)
            is JSONObject -> fromObject(root)
            else -> null
        }
    }

    /**
     * Keys are tested in this fixed order, so an object holding both "updated" and "reviews" is
     * read as bookmarks. A "books"-only object gives no quotes and a single NOTEBOOK_OVERVIEW
     * issue whose detail is the count; a missing totalBookCount gives "0".
     */
    private fun fromObject(obj: JSONObject): ImportReport? = when {
        obj.has("quotes") -> fromArray(obj.getJSONArray("quotes"), ImportFormat.QUOTE_JSON)
        obj.has("updated") -> bookmarks(obj)
        obj.has("reviews") -> reviews(obj)
        obj.has("books") -> ImportReport(
            ImportFormat.UNKNOWN,
            emptyList(),
            listOf(
                ImportIssue(ImportIssueKind.NOTEBOOK_OVERVIEW, 0, obj.optInt("totalBookCount").toString()),
            ),
        )
        else -> null
    }

    /**
     * Array elements that are not objects are skipped and produce no issue. Positions are reported
     * as i + 1, so the third element shows up as 3.
     */
    private fun fromArray(arr: JSONArray, format: ImportFormat = ImportFormat.QUOTE_JSON): ImportReport {
        val issues = mutableListOf<ImportIssue>()
        val quotes = mutableListOf<PersonalQuote>()
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            when {
                item.has("markText") -> {
                    // No chapter map and no Book are passed here, so the title must come from the
                    // item's own bookTitle, and the chapter, author and link stay null.
                    val q = bookmark(item, emptyMap(), null)
                    if (q == null) {
                        issues += ImportIssue(ImportIssueKind.MISSING_TEXT, i + 1, item.optString("bookmarkId"))
                    } else quotes += q
                }
                // flat records its own issues, so only a quote it returns successfully is added
                // here.
                TEXT_KEYS.any(item::has) -> flat(item, i + 1, issues)?.let(quotes::add)
                else -> issues += ImportIssue(ImportIssueKind.JSON_SHAPE, i + 1, item.toString().take(80))
            }
        }
        return ImportReport(format, quotes, issues)
    }

    // --- bookmarks.json ---

    private fun bookmarks(obj: JSONObject): ImportReport {
        val bookObj = obj.optJSONObject("book")
        // The title may stay empty, while a blank author or link becomes null.
        val book = Book(
            title = bookObj?.optString("title")?.trim().orEmpty(),
            author = bookObj?.optString("author")?.trim()?.ifEmpty { null },
            link = bookObj?.optString("deepLink")?.trim()?.ifEmpty { null },
        )
        val chapters = obj.optJSONArray("chapters")
        val chapterMap = HashMap<Int, String>()
        chapters?.let {
            for (i in 0 until it.length()) {
                val ch = it.optJSONObject(i) ?: continue
                // A chapter with no chapterUid is stored under key 0, and a repeated uid
                // overwrites the earlier title.
                chapterMap[ch.optInt("chapterUid")] = ch.optString("title")
            }
        }
        val issues = mutableListOf<ImportIssue>()
        val quotes = mutableListOf<PersonalQuote>()
        // A file without "updated" gives an empty report with no issues.
        val updated = obj.optJSONArray("updated") ?: JSONArray()
        for (i in 0 until updated.length()) {
            val item = updated.optJSONObject(i) ?: continue
            // The Book is passed only when a book object exists; otherwise bookmark falls back to
            // each item's bookTitle.
            val q = bookmark(item, chapterMap, if (bookObj != null) book else null)
            // bookmark also returns null when no title is found, and that case is reported as
            // MISSING_TEXT too, with the bookmarkId (or "") as detail.
            if (q == null) issues += ImportIssue(ImportIssueKind.MISSING_TEXT, i + 1, item.optString("bookmarkId"))
            else quotes += q
        }
        return ImportReport(ImportFormat.WEREAD_JSON, quotes, issues)
    }

    /**
     * The title from the Book wins over the item's bookTitle. The chapter is looked up only when a
     * Book is given, and an item with no chapterUid looks up key 0.
     */
    private fun bookmark(item: JSONObject, chapters: Map<Int, String>, book: Book?): PersonalQuote? {
        val text = normalizeText(item.optString("markText"))
        if (text.isEmpty()) return null
        val title = book?.title?.ifEmpty { null}
            ?: item.optString("bookTitle").trim().ifEmpty { null} ?: return null
        val idSource = item.optString("bookmarkId").ifEmpty { null}
        return PersonalQuote(
            id = idFrom(idSource, title, text),
            bookTitle = title,
            author = book?.author,
            chapter = book?.let { chapters[item.optInt("chapterUid")]?.ifEmpty { null} },
            text = text,
            note = null,
            createdAt = item.optLong("createTime", 0).takeIf { it > 0 }?.let { epochSecondsToDate(it) },
            link = book?.link,
        )
    }

    private data class Book(val title: String, val author: String?, val link: String?)

    // --- reviews.json ---

    private fun reviews(obj: JSONObject): ImportReport {
        val issues = mutableListOf<ImportIssue>()
        val quotes = mutableListOf<PersonalQuote>()
        val arr = obj.optJSONArray("reviews") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val wrap = arr.optJSONObject(i) ?: continue
            // Accepts both wrapped entries of the form {review:{…}} and bare review objects.
            val r = wrap.optJSONObject("review") ?: wrap
            val book = r.optJSONObject("book")
            val title = book?.optString("title")?.trim()?.ifEmpty { null}
            val bookAuthor = book?.optString("author")?.trim()?.ifEmpty { null}
            val quote = normalizeText(r.optString("abstract"))
            val note = normalizeText(r.optString("content")).ifEmpty { null}
            when {
                quote.isEmpty() -> issues += ImportIssue(
                    ImportIssueKind.MISSING_TEXT, i + 1, note?.take(80).orEmpty(),
                )
                title == null -> issues += ImportIssue(
                    ImportIssueKind.MISSING_BOOK, i + 1, quote.take(80),
                )
                else -> quotes += PersonalQuote(
                    id = idFrom(r.optString("reviewId").ifEmpty { null}, title, quote),
                    bookTitle = title,
                    author = bookAuthor,
                    chapter = r.optString("chapterTitle").trim().ifEmpty { null},
                    text = quote,
                    note = note,
                    createdAt = r.optLong("createTime", 0).takeIf { it > 0 }
                        ?.let { epochSecondsToDate(it) },
                    link = book?.optString("deepLink")?.trim()?.ifEmpty { null},
                )
            }
        }
        return ImportReport(ImportFormat.WEREAD_JSON, quotes, issues)
    }

    // --- flat ---

    private fun flatStr(item: JSONObject, vararg names: String): String? {
        for (name in names) {
            val v = item.optString(name).trim()
            if (v.isNotEmpty()) return v
        }
        return null
    }

    /**
     * Text is checked first and then the title. Each failure adds exactly one issue and returns
     * null, so an item lacking both is reported only as MISSING_TEXT.
     */
    private fun flat(item: JSONObject, line: Int, issues: MutableList<ImportIssue>): PersonalQuote? {
        val text = normalizeText(flatStr(item, *TEXT_KEYS) ?: "")
        if (text.isEmpty()) {
            issues += ImportIssue(ImportIssueKind.MISSING_TEXT, line, item.toString().take(80))
            return null
        }
        // The title is passed through CsvQuoteImport.stripBookMarks before use.
        val title = flatStr(item, "title", "book", "书名", "作品")?.let { CsvQuoteImport.stripBookMarks(it) }
        if (title == null) {
            issues += ImportIssue(ImportIssueKind.MISSING_BOOK, line, text.take(80))
            return null
        }
        val timeStr = flatStr(item, "time", "date", "createdAt", "日期", "时间")
        val markedAt = parseDate(timeStr)
        // A date that cannot be parsed still keeps the quote, with a null createdAt plus a
        // BAD_DATE issue. An absent date raises no issue.
        if (timeStr != null && markedAt == null) issues += ImportIssue(ImportIssueKind.BAD_DATE, line, timeStr)
        val chapter = flatStr(item, "chapter", "章节")
        return PersonalQuote(
            id = idFrom(
                flatStr(item, "id", "bookmarkId", "reviewId"),
                title, text, chapter, markedAt,
            ),
            bookTitle = title,
            author = flatStr(item, "author", "作者"),
            chapter = chapter,
            text = text,
            note = flatStr(item, "note", "thought", "comment", "备注", "想法")?.let { normalizeText(it) },
            createdAt = markedAt,
            link = flatStr(item, "link", "url", "deepLink", "链接"),
        )
    }
}
