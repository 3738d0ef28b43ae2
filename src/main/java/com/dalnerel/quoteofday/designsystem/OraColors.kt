/*
 * Color tokens grouped as backgrounds, text, borders and two functional colors. Backgrounds and
 * text are opaque hex values. The three borders are black at decreasing alpha (30%, 18% and 10%),
 * so they tint whatever lies beneath them.
 */
package com.dalnerel.quoteofday.designsystem

import androidx.compose.ui.graphics.Color

/**
 * Ora 设计系统颜色 token。
 */
object OraColors {
    // ── 底层：暖白底色 ──
    val backgroundPrimary = Color(0xFFFFFFFF)
    val backgroundSecondary = Color(0xFFF5F4F0)
    val backgroundTertiary = Color(0xFFEEECE7)

    // ── 文字层 ──
    val textPrimary = Color(0xFF1A1A18)         // 主墨
    val textSecondary = Color(0xFF4A4A46)       // 次级正文
    val textTertiary = Color(0xFF9A9890)

    // ── 边框层 ──
    val borderPrimary = Color.Black.copy(alpha = 0.3f)    // 干净描边 30%
    val borderSecondary = Color.Black.copy(alpha = 0.18f)
    val borderTertiary = Color.Black.copy(alpha = 0.1f)

    // ── 功能色 ──
    val yi = Color(0xFF3B6D11)                  // 宜 深绿
    val ji = Color(0xFF854F0B)                  // 忌 赭
}
