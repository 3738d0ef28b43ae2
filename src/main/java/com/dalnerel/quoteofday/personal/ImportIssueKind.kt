package com.dalnerel.quoteofday.personal

/**
 * CSV import raises only MISSING_TEXT, MISSING_BOOK and BAD_DATE.
 */
enum class ImportIssueKind {
    /** 金句找不到所属的书。 */
    MISSING_BOOK,
    /** 没有正文。 */
    MISSING_TEXT,
    /** 标了时间却解析不了。只丢时间，金句本身照收。 */
    BAD_DATE,
    /** JSON 里有识别不了的字段形状。 */
    JSON_SHAPE,
    /** 文本里认不出的行。 */
    UNKNOWN_LINE,
    /** 笔记本概览内容，不是划线。 */
    NOTEBOOK_OVERVIEW,
    /** 输入为空。 */
    EMPTY_INPUT,
}
