/*
 * Holds the share overlay's arguments in an object whose composable invoke passes them unchanged
 * to ShareExportOverlay, so the overlay can be stored and called like a lambda.
 */
package com.dalnerel.quoteofday.share

import androidx.compose.runtime.Composable
import com.dalnerel.quoteofday.card.SaveResult
import com.dalnerel.quoteofday.widget.WidgetDataStore
import java.time.LocalDate

internal class ShareExportOverlayLambda(
  private val visible: Boolean,
  private val payload: WidgetDataStore.DayPayload,
  private val themeIndex: Int,
  private val fontFile: String,
  private val selectedMood: String,
  private val dateOverride: LocalDate?,
  private val onClose: () -> Unit,
  private val onSaveFinished: (SaveResult) -> Unit,
) {
  @Composable
  operator fun invoke() {
    // Arguments are forwarded in constructor order. They are fixed when the object is built, so a
    // new instance is needed when any input changes.
    ShareExportOverlay(visible, payload, themeIndex, fontFile, selectedMood, dateOverride, onClose, onSaveFinished)
  }
}
