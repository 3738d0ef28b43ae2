/*
 * Turns a Markdown or plain-text quote export into PersonalQuote records and a list of
 * ImportIssues in one top-to-bottom pass over its lines. Headings, bold lines, book/author/chapter
 * label lines and links set the current book, author, chapter and default link. Quote and list
 * lines open a Draft that copies that context, and later date, link or free-text lines attach to
 * the open draft. flush() turns the open draft into a quote or a MISSING_BOOK issue; most lines
 * that start a new quote or section call it first, and parse calls it once more at the end.
 */
package com.dalnerel.quoteofday.personal

import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.time.LocalDate

/** Parses Markdown/plain-text quote books into structured [PersonalQuote]s. */
object TextQuoteImport {
    private val HEADING = Regex("""^#{1,6}\s*(.+?)\s*$""")
    private val BOLD = Regex("""^\*\*(.+)\*\*$""")
    private val BOOK_LINE = Regex("""^(?:书名|作品|书籍)[:：]\s*(.+)$""")
    private val AUTHOR_LINE = Regex("""^作者[:：]\s*(.+)$""")
    private val CHAPTER_LINE = Regex("""^章节[:：]\s*(.+)$""")
    private val QUOTE_LINE = Regex("""^>+\s?(.*)$""")
    private val LIST_LINE = Regex("""^(?:[-*•]|\d+[.)])\s+(.+)$""")
    /**
     * Marks summary lines that name a 《…》 title together with a count or note marker. Such list
     * lines are dropped, and such free lines become NOTEBOOK_OVERVIEW issues.
     */
    private val OVERVIEW = Regex(""".*《.+》.*(?:\d+\s*条|条划线|本书|笔记).*""")
    private val LINK = Regex("""\[打开阅读\]\(\s*([^)\s]+)\s*\)""")
    private val BARE_LINK = Regex("""^(?:weread://\S+|https://weread\.qq\.com/\S+)$""")
    /**
     * Accepts an optional leading dash and label, then year, month and day separated by '-', '/'
     * or 年/月. For example, "2021/3/9" yields groups 2021, 3 and 9.
     */
    private val DATE_LINE = Regex(
        """^[-–—\s]*(?:划线于|写于|发表于)?\s*(\d{4})[-/年](\d{1,2})[-/月](\d{1,2})日?\s*$""",
    )

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun parse(body: String): ImportReport {
        val quotes = ArrayList<PersonalQuote>()
        val issues = ArrayList<ImportIssue>()
        var curBook: String? = null
        var curAuthor: String? = null
        var curChapter: String? = null
        var curLink: String? = null
        var draft: Draft? = null
        var draftIsQuote = false

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun flush() {
            val d = draft
            draft = null
            draftIsQuote = false
            if (d == null) return
            val text = PersonalQuotes.normalizeText(d.text.toString())
            if (text.isEmpty()) return
            val book = d.bookTitle
            if (book.isNullOrBlank()) {
                issues += ImportIssue(ImportIssueKind.MISSING_BOOK, 0, text.take(80))
                return
            }
            quotes += PersonalQuote(
                id = PersonalQuotes.idFrom(null, book, text, d.chapter, d.createdAt),
                bookTitle = book,
                author = d.author,
                chapter = d.chapter,
                text = text,
                note = d.note,
                createdAt = d.createdAt,
                link = d.link,
            )
        }

        for ((lineIndex, raw) in body.lines().withIndex()) {
            val lineNo = lineIndex + 1
            val line = raw.trim()
            // The flag is reset before the blank-line check, so an empty line ends a multi-line
            // quote.
            val wasQuote = draftIsQuote
            draftIsQuote = false
            if (line.isEmpty()) continue

            val heading = HEADING.matchEntire(line)
            if (heading != null) {
                flush()
                val value = heading.groupValues[1].trim().removeSurrounding("**")
                // Only headings with a book-title bracket or prefix switch books, and they reset
                // author, chapter and default link. Any other heading becomes the chapter.
                if (value.contains('《') || value.startsWith("书名") || value.startsWith("作品")) {
                    // A new book clears the author, chapter and link, so context from the previous
                    // book never carries over.
                    curBook = cleanBookTitle(value)
                    curAuthor = null
                    curChapter = null
                    curLink = null
                } else {
                    curChapter = value
                }
                continue
            }
            val bold = BOLD.matchEntire(line)
            if (bold != null) {
                flush()
                curChapter = bold.groupValues[1].trim()
                continue
            }
            val bookLine = BOOK_LINE.matchEntire(line)
            if (bookLine != null) {
                flush()
                curBook = cleanBookTitle(bookLine.groupValues[1])
                curAuthor = null
                curChapter = null
                curLink = null
                continue
            }
            val authorLine = AUTHOR_LINE.matchEntire(line)
            if (authorLine != null) {
                // No flush happens here. The open draft keeps the author it copied, so the new
                // author only applies to later drafts.
                curAuthor = authorLine.groupValues[1].trim()
                continue
            }
            val chapterLine = CHAPTER_LINE.matchEntire(line)
            if (chapterLine != null) {
                flush()
                curChapter = chapterLine.groupValues[1].trim()
                continue
            }
            val quoteLine = QUOTE_LINE.matchEntire(line)
            if (quoteLine != null) {
                val text = quoteLine.groupValues[1]
                val current = draft
                // Consecutive quote lines continue the same quote until a note is attached.
                if (wasQuote && current != null && current.note == null) {
                    current.text.append('\n').append(text)
                } else {
                    flush()
                    // The draft copies the context at creation time, so later label lines never
                    // change it.
                    draft = Draft(curBook, curAuthor, curChapter, link = curLink).apply { this.text.append(text) }
                }
                draftIsQuote = true
                continue
            }
            val listLine = LIST_LINE.matchEntire(line)
            if (listLine != null) {
                val text = listLine.groupValues[1].trim()
                // Overview list lines are skipped without a flush, so the open draft stays open
                // for following notes or dates.
                if (!text.matches(OVERVIEW)) {
                    flush()
                    draft = Draft(curBook, curAuthor, curChapter, link = curLink).apply { this.text.append(text) }
                }
                continue
            }
            val dateLine = DATE_LINE.matchEntire(line)
            if (dateLine != null) {
                val (y, m, d) = dateLine.destructured
                // LocalDate.of throws on impossible values such as month 13, which turns into a
                // BAD_DATE issue. A valid date with no open draft is discarded.
                val date = runCatching { LocalDate.of(y.toInt(), m.toInt(), d.toInt()) }.getOrNull()
                if (date == null) {
                    issues += ImportIssue(ImportIssueKind.BAD_DATE, lineNo, line)
                } else {
                    draft?.createdAt = date
                }
                continue
            }
            // Unlike the other patterns, the link is searched anywhere in the line. It goes to the
            // open draft, or otherwise becomes the default for drafts created afterwards.
            val linkMatch = LINK.find(line)
            if (linkMatch != null) {
                val url = linkMatch.groupValues[1]
                val current = draft
                if (current != null) current.link = url else curLink = url
                continue
            }
            if (BARE_LINK.matches(line)) {
                val current = draft
                if (current != null) current.link = line else curLink = line
                continue
            }

            val current = draft
            when {
                // Each unmatched line is appended to the note on its own line. Once a note exists,
                // further quote lines start a new quote instead of continuing this one.
                current != null -> current.note = listOfNotNull(current.note, line)
                    .filter { it.isNotEmpty() }
                    .joinToString("\n")
                line.matches(OVERVIEW) && line.contains('《') ->
                    issues += ImportIssue(ImportIssueKind.NOTEBOOK_OVERVIEW, lineNo, line)
                else -> issues += ImportIssue(ImportIssueKind.UNKNOWN_LINE, lineNo, line)
            }
        }
        flush()
        // UNKNOWN is reported only when overview lines were seen but no quote was built. Otherwise
        // the input counts as MARKDOWN.
        val detected = if (quotes.isEmpty() && issues.any { it.kind == ImportIssueKind.NOTEBOOK_OVERVIEW }) {
            ImportFormat.UNKNOWN
        } else {
            ImportFormat.MARKDOWN
        }
        return ImportReport(detected, quotes, issues)
    }

    private fun cleanBookTitle(raw: String): String {
        val cleaned = raw.trim().removeSurrounding("**").trim()
        // For example, "**《Title》 notes**" becomes "Title". An empty pair like "《》" falls back to
        // the whole cleaned text.
        val bracketed = if (cleaned.contains('《')) cleaned.substringAfter('《').substringBefore('》') else cleaned
        return bracketed.trim().ifEmpty { cleaned }
    }

    /**
     * The book, author and chapter are fixed when the draft is created, while the note, date, link
     * and text keep growing until flush.
     */
    private class Draft(
        val bookTitle: String?,
        val author: String?,
        val chapter: String?,
        var note: String? = null,
        var createdAt: LocalDate? = null,
        val text: StringBuilder = StringBuilder(),
        var link: String? = null,
    )
}
