package com.dalnerel.quoteofday.personal

/**
 * 解析结果。
 */
data class ImportReport(
    val format: ImportFormat,
    /** 可入库的金句。 */
    val quotes: List<PersonalQuote>,
    /** 导入中遇到的问题。 */
    val issues: List<ImportIssue>,
) {
    /** 涉及的书名（去重）。 */
    val bookTitles: List<String> get() = quotes.map { it.bookTitle }.distinct()
}
