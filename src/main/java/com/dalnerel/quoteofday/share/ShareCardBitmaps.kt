/*
 * Renders one share-card bitmap per requested style into a Compose snapshot map and renders only
 * the styles that have no bitmap yet.
 */
package com.dalnerel.quoteofday.share

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dalnerel.quoteofday.widget.WidgetDataStore
import java.time.LocalDate

private fun renderShareCards(
  styles: List<ShareCardStyle>,
  bitmaps: SnapshotStateMap<ShareCardStyle, Bitmap>,
  context: Context,
  payload: WidgetDataStore.DayPayload,
  themeIndex: Int,
  fontFile: String,
  selectedMood: String,
  dateOverride: LocalDate?,
) {
  styles.forEach { style ->
    if (style !in bitmaps) {
      bitmaps[style] = ShareCardRenderer.render(
        context,
        payload,
        style,
        themeIndex,
        fontFile,
        selectedMood,
        dateOverride,
      )
    }
  }
}
