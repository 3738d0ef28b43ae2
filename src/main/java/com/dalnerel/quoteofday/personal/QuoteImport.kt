package com.dalnerel.quoteofday.personal

/**
 * Front door for pasted highlight text.
 *
 * - Leads with `{` or `[` → try to read it as WeRead JSON.
 * - Otherwise → try CSV, then fall back to plain text.
 */
object QuoteImport {

    fun parse(raw: String): ImportReport {
        // BOMs are removed anywhere, so input of only BOMs and whitespace reports EMPTY_INPUT.
        val text = raw.replace("\uFEFF", "").trim()
        if (text.isEmpty()) {
            return ImportReport(
                format = ImportFormat.UNKNOWN,
                quotes = emptyList(),
                issues = listOf(ImportIssue(ImportIssueKind.EMPTY_INPUT, 1, "")),
            )
        }

        // Only the first non-blank character decides; such input never reaches CSV or text
        // parsing.
        val looksLikeJson = text.startsWith("{") || text.startsWith("[")
        if (looksLikeJson) {
            // Input that looks like JSON but can't be read is reported as a
            // JSON shape issue rather than imported as text.
            WeReadJsonImport.parse(text)?.let { return it }
            return ImportReport(
                format = ImportFormat.UNKNOWN,
                quotes = emptyList(),
                issues = listOf(
                    ImportIssue(ImportIssueKind.JSON_SHAPE, 1, text.take(80)),
                ),
            )
        }

        // A null CSV result falls through to plain text, which always returns a report.
        CsvQuoteImport.parse(text)?.let { return it }
        return TextQuoteImport.parse(text)
    }
}
