/*
 * Plain JUnit tests, with no Android runner, that feed text to QuoteImport.parse and check the
 * detected format, the quotes and the issues it reports. They cover WeRead bookmark JSON, CSV with
 * a header row, Markdown with headings and block quotes, flat JSON arrays, and empty or broken
 * input. The last test calls PersonalQuotes directly for text normalisation, ids that stay the
 * same when only the author changes, and merge counts.
 */
package com.dalnerel.quoteofday

import com.dalnerel.quoteofday.personal.ImportFormat
import com.dalnerel.quoteofday.personal.ImportIssueKind
import com.dalnerel.quoteofday.personal.PersonalQuotes
import com.dalnerel.quoteofday.personal.QuoteImport
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** Job 22: QuoteImport.parse, and the normalise and merge rules the imports rest on. */
class QuoteImportTest {
    @Test
    fun wereadBookmarksBecomeQuotes() {
        // The second bookmark's text is only spaces, so it yields no quote and one MISSING_TEXT
        // issue.
        val report = QuoteImport.parse(
            """{"book":{"title":"人间词话","author":"王国维"},"chapters":[{"chapterUid":3,"title":"卷上"}],
            "updated":[{"bookmarkId":"b1","markText":"一切景语皆情语。","chapterUid":3,"createTime":1767225600},
            {"bookmarkId":"b2","markText":"  "}]}""",
        )
        assertEquals(ImportFormat.WEREAD_JSON, report.format)
        val quote = report.quotes.single()
        // The chapter title is found through chapterUid 3, and the id is "weread:" followed by the
        // bookmarkId.
        assertEquals(listOf("人间词话", "王国维", "卷上", "一切景语皆情语。", "weread:b1"),
            listOf(quote.bookTitle, quote.author, quote.chapter, quote.text, quote.id))
        // createTime 1767225600 is seconds since the epoch, 2026-01-01T00:00 UTC, so the date is 1
        // January 2026.
        assertEquals(LocalDate.of(2026, 1, 1), quote.createdAt)
        assertEquals(listOf(ImportIssueKind.MISSING_TEXT), report.issues.map { it.kind })
    }

    @Test
    fun csvWithAHeaderBecomesQuotes() {
        // The first data row has a Chinese-style date that parses to 6 May 2026; the second row
        // has an empty text and becomes the only issue.
        val report = QuoteImport.parse("书名,作者,原文,日期\n论语,孔子,学而时习之,2026年5月6日\n论语,孔子,,2026-05-07\n")
        assertEquals(ImportFormat.CSV, report.format)
        val quote = report.quotes.single()
        assertEquals(listOf("论语", "孔子", "学而时习之"), listOf(quote.bookTitle, quote.author, quote.text))
        assertEquals(LocalDate.of(2026, 5, 6), quote.createdAt)
        assertEquals(listOf(ImportIssueKind.MISSING_TEXT), report.issues.map { it.kind })
    }

    @Test
    fun markdownBecomesQuotes() {
        val report = QuoteImport.parse("# 《边城》\n作者：沈从文\n\n> 这个人也许永远不回来了，\n> 也许明天回来！\n\n> 凡事都有偶然的凑巧。\n")
        assertEquals(ImportFormat.MARKDOWN, report.format)
        // Consecutive > lines join into one quote with a newline between them; a blank line starts
        // the next quote.
        assertEquals(listOf("这个人也许永远不回来了，\n也许明天回来！", "凡事都有偶然的凑巧。"), report.quotes.map { it.text })
        assertEquals(setOf("边城"), report.quotes.map { it.bookTitle }.toSet())
        assertEquals(setOf("沈从文"), report.quotes.map { it.author }.toSet())
    }

    @Test
    fun aNewBookStartsWithoutTheEarlierBooksChapter() {
        val report = QuoteImport.parse("# 《边城》\n## 第一章\n> 凡事都有偶然的凑巧。\n# 《长河》\n> 秋天来了。\n书名：呐喊\n> 从来如此，便对么？\n")
        // A new # heading or a "书名：" line starts a new book and resets the chapter to null, so
        // only the first quote keeps its chapter.
        assertEquals(listOf("第一章", null, null), report.quotes.map { it.chapter })
        assertEquals(listOf("边城", "长河", "呐喊"), report.quotes.map { it.bookTitle })
    }

    @Test
    fun flatJsonItemsNamingTheirTextQuoteOrZhengwenBecomeQuotes() {
        // The 《》 brackets around the book value are stripped, and both the English and the Chinese
        // key names are read.
        val report = QuoteImport.parse("""[{"quote":"一切景语皆情语。","book":"《人间词话》","date":"2024-05-01"},
            {"正文":"凡事都有偶然的凑巧。","书名":"边城"}]""")
        assertEquals(ImportFormat.QUOTE_JSON, report.format)
        assertEquals(listOf("一切景语皆情语。" to "人间词话", "凡事都有偶然的凑巧。" to "边城"),
            report.quotes.map { it.text to it.bookTitle })
        assertEquals(LocalDate.of(2024, 5, 1), report.quotes.first().createdAt)
        assertEquals(emptyList<ImportIssueKind>(), report.issues.map { it.kind })
    }

    @Test
    fun emptyAndUnreadableJsonAreReported() {
        // Whitespace plus a byte order mark counts as empty input.
        assertEquals(listOf(ImportIssueKind.EMPTY_INPUT), QuoteImport.parse(" \uFEFF \n").issues.map { it.kind })
        // Cut-off JSON gives UNKNOWN format and one JSON_SHAPE issue instead of throwing.
        val broken = QuoteImport.parse("{\"updated\": [")
        assertEquals(ImportFormat.UNKNOWN, broken.format)
        assertEquals(listOf(ImportIssueKind.JSON_SHAPE), broken.issues.map { it.kind })
    }

    @Test
    fun normalisingAndMergingFoldDuplicatesUnderStableIds() {
        // The byte order mark, the zero-width space, CRLF line ends and the spaces around each
        // line are all removed.
        assertEquals("第一行\n第二行", PersonalQuotes.normalizeText("\uFEFF 第一行\r\n 第二\u200B行 \r"))
        val a = QuoteImport.parse("# 《边城》\n> 凡事都有偶然的凑巧。\n").quotes.single()
        val again = QuoteImport.parse("# 《边城》\n作者：沈从文\n> 凡事都有偶然的凑巧。 \n").quotes.single()
        // Adding an author line and a trailing space leaves the id unchanged.
        assertEquals(a.id, again.id)
        // The same text under another book title gets a different id.
        assertNotEquals(a.id, PersonalQuotes.idFrom(null, "长河", a.text))
        // Merging the same quote twice into a list that already holds it adds nothing, counts a
        // single update and takes the author from the newer copy.
        val merged = PersonalQuotes.merge(listOf(a), listOf(again, again))
        assertEquals(1, merged.quotes.size)
        assertEquals(0, merged.added)
        assertEquals(1, merged.updated)
        assertEquals("沈从文", merged.quotes.single().author)
    }
}
