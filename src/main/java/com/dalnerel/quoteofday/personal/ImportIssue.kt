package com.dalnerel.quoteofday.personal

/** 导入中遇到问题的一处内容；[line] 为行号，[snippet] 为相关片段。 */
data class ImportIssue(
    val kind: ImportIssueKind,
    val line: Int,
    val snippet: String,
)
