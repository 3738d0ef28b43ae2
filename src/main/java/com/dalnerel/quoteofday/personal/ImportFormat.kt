/*
 * Import formats that can be recognized, each carrying a short display label.
 */
package com.dalnerel.quoteofday.personal

/** 识别出来的导入格式。 */
enum class ImportFormat(val label: String) {
    QUOTE_JSON("JSON"),
    /** 微信读书回包。 */
    WEREAD_JSON("微信读书回包"),
    /** 制表符或逗号分隔的表格。 */
    CSV("表格"),
    /** Markdown / 纯文本。 */
    MARKDOWN("文本"),
    UNKNOWN("未识别"),
}
