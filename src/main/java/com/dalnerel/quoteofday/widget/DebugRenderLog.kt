package com.dalnerel.quoteofday.widget

import android.content.Context

/**
 * Debug hook for recording widget render results (requested size, bitmap dimensions,
 * layout result). Recording is currently a no-op.
 */
object DebugRenderLog {
  private const val FILE_NAME = "widget_render_log.jsonl"
  /**
   * 64 × 1024 = 65,536 bytes.
   */
  private const val MAX_BYTES = 64L * 1024L

  /**
   * sizeSource and the claim sizes default to empty and zero, so callers may omit them.
   */
  fun record(
    context: Context,
    appWidgetId: Int,
    provider: String,
    effective: String,
    widthDp: Int,
    heightDp: Int,
    bitmapWidth: Int,
    bitmapHeight: Int,
    layoutOk: Boolean,
    geometry: String,
    sizeSource: String = "",
    claimWidthDp: Int = 0,
    claimHeightDp: Int = 0,
  ) {
    // Intentionally does nothing.
  }
}
