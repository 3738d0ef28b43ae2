/*
 * Turns delimited text that has a header row into PersonalQuote records, plus a list of problems
 * found in individual rows. parse picks comma or tab from the first line, and splitRows tokenizes
 * the whole body with double-quote handling. Header cells are then normalized and matched against
 * the alias sets, and each data row is validated and mapped to a quote. A null result means the
 * text does not look like a quote table; otherwise a CSV-tagged ImportReport comes back.
 */
package com.dalnerel.quoteofday.personal

import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * 表格导入器：处理逗号或制表符分隔的文本。
 *
 * 只认有表头的表——没有表头就不猜列含义。
 */
object CsvQuoteImport {

    /** 表头别名。 */
    private val TITLE_KEYS = setOf("title", "book", "书名", "书籍", "作品")
    private val TEXT_KEYS = setOf("text", "quote", "content", "正文", "内容", "划线", "书摘", "原文")
    private val AUTHOR_KEYS = setOf("author", "作者")
    private val CHAPTER_KEYS = setOf("chapter", "章节")
    private val NOTE_KEYS = setOf("note", "thought", "comment", "备注", "想法", "点评", "我的想法")
    /**
     * Aliases must be lowercase with no spaces, because header cells are normalized that way, so a
     * header of "Created At" matches "createdat".
     */
    private val TIME_KEYS = setOf("time", "date", "createdat", "日期", "时间", "划线时间")
    private val LINK_KEYS = setOf("link", "url", "deeplink", "链接")

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun parse(body: String): ImportReport? {
        // 用首行判分隔符：整行都没有逗号或制表符，就不是表格。
        val firstEnd = body.indexOf('\n').let { if (it < 0) body.length else it }
        val firstLine = body.substring(0, firstEnd)
        if ("," !in firstLine && "\t" !in firstLine) return null
        // Ties go to comma: a first line with two tabs and two commas splits on ','.
        val delimiter = if (firstLine.count { it == '\t' } > firstLine.count { it == ',' }) '\t' else ','

        val rows = splitRows(body, delimiter)
        if (rows.isEmpty()) return report()

        val header = rows.first().map { it.trim().lowercase().replace(" ", "") }

        val textCol = header.indexOfFirst { it in TEXT_KEYS }
        // 没有原文一列，这张表就不是金句表。
        if (textCol < 0) return null
        // Absent optional columns give -1, and cell(-1) then yields null through getOrNull.
        val titleCol = header.indexOfFirst { it in TITLE_KEYS }
        val authorCol = header.indexOfFirst { it in AUTHOR_KEYS }
        val chapterCol = header.indexOfFirst { it in CHAPTER_KEYS }
        val noteCol = header.indexOfFirst { it in NOTE_KEYS }
        val timeCol = header.indexOfFirst { it in TIME_KEYS }
        val linkCol = header.indexOfFirst { it in LINK_KEYS }

        val quotes = ArrayList<PersonalQuote>()
        val issues = ArrayList<ImportIssue>()

        rows.drop(1).forEachIndexed { i, cells ->
            val line = i + 2 // 表头占第 1 行
            // Blank lines arrive as a single empty cell and are skipped without an issue.
            if (cells.all { it.isBlank() }) return@forEachIndexed

            fun cell(c: Int): String? = cells.getOrNull(c)?.trim()?.takeIf { it.isNotEmpty() }

            val text = PersonalQuotes.normalizeText(cell(textCol) ?: "")
            val bookTitle = cell(titleCol)?.let(::stripBookMarks)
            // Text is checked before the title, so a row lacking both reports only MISSING_TEXT.
            if (text.isEmpty()) {
                issues += ImportIssue(ImportIssueKind.MISSING_TEXT, line, cells.joinToString(",").take(80))
                return@forEachIndexed
            }
            if (bookTitle == null) {
                issues += ImportIssue(ImportIssueKind.MISSING_BOOK, line, text.take(80))
                return@forEachIndexed
            }

            val chapter = cell(chapterCol)
            val timeRaw = cell(timeCol)
            val createdAt = timeRaw?.let { PersonalQuotes.parseDate(it) }
            // An unparseable date is recorded as an issue, but the quote is still kept, with
            // createdAt left null.
            if (timeRaw != null && createdAt == null) {
                issues += ImportIssue(ImportIssueKind.BAD_DATE, line, timeRaw)
            }
            quotes += PersonalQuote(
                id = PersonalQuotes.idFrom(null, bookTitle, text, chapter, createdAt),
                bookTitle = bookTitle,
                author = cell(authorCol),
                chapter = chapter,
                text = text,
                note = cell(noteCol)?.let(PersonalQuotes::normalizeText),
                createdAt = createdAt,
                link = cell(linkCol),
            )
        }
        return report(quotes = quotes, issues = issues)
    }

    /** 去掉书名两侧的《》或〈〉。 */
    fun stripBookMarks(raw: String): String =
        raw.trim().removeSurrounding("《", "》").removeSurrounding("〈", "〉").trim()

    /** 按 [delimiter] 切分行与单元格；支持双引号包裹，引号内的 `""` 表示一个引号。 */
    fun splitRows(body: String, delimiter: Char): List<List<String>> {
        val rows = ArrayList<List<String>>()
        var row = ArrayList<String>()
        val field = StringBuilder()
        var quoted = false
        var i = 0
        while (i < body.length) {
            val c = body[i]
            when {
                // Inside quotes a doubled quote emits one '"' and consumes both characters, so
                // "a""b" yields a"b; any other quote closes quoting.
                quoted && c == '"' -> {
                    if (i + 1 < body.length && body[i + 1] == '"') {
                        field.append('"')
                        i++
                    } else {
                        quoted = false
                    }
                }
                // A quote opens quoting even mid-field, and quote characters themselves are never
                // appended.
                c == '"' -> quoted = true
                !quoted && c == delimiter -> {
                    row.add(field.toString()); field.setLength(0)
                }
                !quoted && (c == '\n' || c == '\r') -> {
                    // CRLF is consumed as one break; a lone '\r' also ends the row.
                    if (c == '\r' && i + 1 < body.length && body[i + 1] == '\n') i++
                    row.add(field.toString()); field.setLength(0)
                    rows.add(row); row = ArrayList()
                }
                else -> field.append(c)
            }
            i++
        }
        // This flushes the last row when the body lacks a final newline; after a trailing newline
        // both are empty, so no extra empty row is added.
        if (field.isNotEmpty() || row.isNotEmpty()) {
            row.add(field.toString())
            rows.add(row)
        }
        return rows
    }

    private fun report(
        quotes: List<PersonalQuote> = emptyList(),
        issues: List<ImportIssue> = emptyList(),
    ) = ImportReport(ImportFormat.CSV, quotes, issues)
}
