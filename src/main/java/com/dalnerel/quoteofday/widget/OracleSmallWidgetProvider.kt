package com.dalnerel.quoteofday.widget

/** 小号 Widget */
class OracleSmallWidgetProvider : BaseOracleWidgetProvider(WidgetRenderer.WidgetFamily.SMALL)
