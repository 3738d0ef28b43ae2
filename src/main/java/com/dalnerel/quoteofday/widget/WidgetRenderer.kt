/*
 * Defines the three widget size families and a fixed table of colour themes keyed by a sparse
 * index. Callers turn a stored index into colours through getTheme, which never fails: it scans
 * for a matching index and otherwise returns element 0. For example, getTheme(5) finds no entry
 * and gets the white theme 0. Colours are packed ARGB ints. washOpacity stays 0 except on the
 * themes that draw a tinted overlay, and isDark marks themes with a dark background and light
 * text.
 */
package com.dalnerel.quoteofday.widget

/**
 * Widget 尺寸族与主题定义。
 */
object WidgetRenderer {

    /**
     * Each of the three size-specific providers in this package passes one of these values to its
     * base class; only the LARGE provider also reacts to mood clicks.
     */
    enum class WidgetFamily { SMALL, MEDIUM, LARGE }

    // ── Theme Tokens ────────────────────────────────────────────────────

    /** 颜色 + 风格 */
    data class ThemeDef(
        val index: Int,
        val name: String,
        val background: Int,        // ARGB
        val foreground: Int,        // ARGB
        val subtext: Int,           // ARGB
        val isDark: Boolean,
        /** 色块 wash 叠层 opacity，0 无色块（如原生），0.16~0.24 各主题 */
        val washOpacity: Float = 0f,
    )

    /**
     * Indices are not contiguous (0, 3, 4, 8, 17, then 22 to 45 without 24), so list position and
     * index differ: all[8] holds theme 26, not theme 8. Lookups by index therefore go through
     * getTheme. Element 0 must stay first because it is the fallback. Themes 8 and 17 have
     * identical colours. Only themes 23, 27, 29 and 33 use a 0.16 wash, and 37, 41 and 44 use
     * 0.24. Every other theme keeps the default 0, so it draws no overlay.
     */
    val all: List<ThemeDef> = listOf(
        // 0: 原生
        ThemeDef(0,  "原生",  0xFFFFFFFF.toInt(), 0xFF1A1A18.toInt(), 0xFF9A9890.toInt(), false),
        // 3: 03（深色）
        ThemeDef(3,  "03",    0xFF0E0E0F.toInt(), 0xFFFFFFFF.toInt(), 0xFF939290.toInt(), true),
        // 4: 04（深色）
        ThemeDef(4,  "04",    0xFF051615.toInt(), 0xFFE7EFED.toInt(), 0xFF879290.toInt(), true),
        // 8: 08（浅色）
        ThemeDef(8,  "08",    0xFFB3D1E6.toInt(), 0xFF262624.toInt(), 0xFF736B61.toInt(), false),
        // 17: 17（同 8）
        ThemeDef(17, "17",    0xFFB3D1E6.toInt(), 0xFF262624.toInt(), 0xFF736B61.toInt(), false),
        // 22: 22（深色）
        ThemeDef(22, "22",    0xFF3D312A.toInt(), 0xFFF3EEE8.toInt(), 0xFFC7B7A6.toInt(), true),
        // 23: 23（浅色，色块）
        ThemeDef(23, "23",    0xFFDBE7E4.toInt(), 0xFF1F363D.toInt(), 0xFF40626B.toInt(), false, 0.16f),
        // 25: 25（浅色）
        ThemeDef(25, "25",    0xFFF7F9FA.toInt(), 0xFF1B263B.toInt(), 0xFF415A77.toInt(), false),
        // 26: 26（浅色）
        ThemeDef(26, "26",    0xFFEDF2F4.toInt(), 0xFF2B2D42.toInt(), 0xFF8D99AE.toInt(), false),
        // 27: 27（深色，色块）
        ThemeDef(27, "27",    0xFF2B1E1A.toInt(), 0xFFFBEEE6.toInt(), 0xFFDFA088.toInt(), true, 0.16f),
        // 28: 28（深色）
        ThemeDef(28, "28",    0xFF1B2D36.toInt(), 0xFFE8F1F5.toInt(), 0xFF90A4AE.toInt(), true),
        // 29: 29（深色，色块）
        ThemeDef(29, "29",    0xFF2C2A29.toInt(), 0xFFF4EDEA.toInt(), 0xFFB8ABA8.toInt(), true, 0.16f),
        // 30: 30（浅色）
        ThemeDef(30, "30",    0xFFEEF2EC.toInt(), 0xFF233124.toInt(), 0xFF526654.toInt(), false),
        // 31: 31（深色）
        ThemeDef(31, "31",    0xFF24332C.toInt(), 0xFFEDF5F0.toInt(), 0xFFA3B8AB.toInt(), true),
        // 32: 32（浅色）
        ThemeDef(32, "32",    0xFFF1F5F8.toInt(), 0xFF1D2A36.toInt(), 0xFF546E7A.toInt(), false),
        // 33: 33（深色，色块）
        ThemeDef(33, "33",    0xFF262C33.toInt(), 0xFFEDF1F5.toInt(), 0xFFA2ACB5.toInt(), true, 0.16f),
        // 34: 34（深色）
        ThemeDef(34, "34",    0xFF2B2B2B.toInt(), 0xFFF0F0F0.toInt(), 0xFFAAAAAA.toInt(), true),
        // 35: 35（浅色）
        ThemeDef(35, "35",    0xFF71B077.toInt(), 0xFF1D2A36.toInt(), 0xFF4B6B82.toInt(), false),
        // 36: 36（浅色）
        ThemeDef(36, "36",    0xFFF7F4EF.toInt(), 0xFF383028.toInt(), 0xFF786D63.toInt(), false),
        // 37: 37（深色，色块）
        ThemeDef(37, "37",    0xFF1F2421.toInt(), 0xFFF0F5F2.toInt(), 0xFF9AA8A1.toInt(), true, 0.24f),
        // 38: 38（浅色）
        ThemeDef(38, "38",    0xFFEFF1F2.toInt(), 0xFF2A3136.toInt(), 0xFF5D6A73.toInt(), false),
        // 39: 39（深色）
        ThemeDef(39, "39",    0xFF203024.toInt(), 0xFFEDF5EE.toInt(), 0xFF9FB8A4.toInt(), true),
        // 40: 40（浅色）
        ThemeDef(40, "40",    0xFFF5F0F2.toInt(), 0xFF3D2B33.toInt(), 0xFF7D636F.toInt(), false),
        // 41: 41（深色，色块）
        ThemeDef(41, "41",    0xFF382721.toInt(), 0xFFF7EEE9.toInt(), 0xFFC4ABA2.toInt(), true, 0.24f),
        // 42: 42（浅色）
        ThemeDef(42, "42",    0xFFEFF3F0.toInt(), 0xFF26382C.toInt(), 0xFF5B7563.toInt(), false),
        // 43: 43（深色）
        ThemeDef(43, "43",    0xFF1D2731.toInt(), 0xFFEEF3F7.toInt(), 0xFF93A4B5.toInt(), true),
        // 44: 44（深色，色块）
        ThemeDef(44, "44",    0xFF302924.toInt(), 0xFFF2ECE6.toInt(), 0xFFB8ABA0.toInt(), true, 0.24f),
        // 45: 45（浅色）
        ThemeDef(45, "45",    0xFFF4F6F8.toInt(), 0xFF212A33.toInt(), 0xFF5A6D80.toInt(), false),
    )

    /** 按 index 查主题，找不到时回落到第一个（原生） */
    fun getTheme(index: Int): ThemeDef =
        all.firstOrNull { it.index == index } ?: all[0]

}
