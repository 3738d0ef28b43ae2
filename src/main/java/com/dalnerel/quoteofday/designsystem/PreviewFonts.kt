/*
 * Lists the preview fonts in display order, each mapping an id to a Chinese display name and a
 * font file. fileFor returns the matching file name, or null for a null or unlisted id.
 */
package com.dalnerel.quoteofday.designsystem

object PreviewFonts {
    val selectable: List<PreviewFont> = listOf(
        PreviewFont("Huiwen-mincho", "明朝", "HuiwenMincho-Regular.ttf"),
        PreviewFont("SmileySans-Oblique", "得意", "SmileySans-Oblique.otf"),
        PreviewFont("LXGWWenKai-Regular", "文楷", "LXGWWenKai-Regular.ttf"),
        PreviewFont("LXGWMarkerGothic-Regular", "霞鹜", "LXGWMarkerGothic-Regular.ttf"),
        PreviewFont("MuyaoPleased", "随心", "MuyaoPleased.ttf"),
        PreviewFont("Muyao-Softbrush", "软笔", "Muyao-Softbrush.ttf"),
        PreviewFont("QIJIC", "春棠", "QIJIC.ttf"),
    )

    fun fileFor(fontId: String?): String? = selectable.firstOrNull { it.id == fontId }?.fileName
}
