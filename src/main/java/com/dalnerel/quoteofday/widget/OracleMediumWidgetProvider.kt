package com.dalnerel.quoteofday.widget

/** 中号 Widget */
class OracleMediumWidgetProvider : BaseOracleWidgetProvider(WidgetRenderer.WidgetFamily.MEDIUM)
