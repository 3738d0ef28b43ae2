/*
 * Saves a card bitmap to the gallery, clears the saving flag, reports the result and then closes
 * the sheet after a short pause.
 */
package com.dalnerel.quoteofday.share

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.dalnerel.quoteofday.card.CardExporter
import com.dalnerel.quoteofday.card.SaveResult
import kotlinx.coroutines.delay

internal suspend fun saveShareCard(
  context: Context,
  bitmap: Bitmap,
  onSaveFinished: (SaveResult) -> Unit,
  closeWithAnimation: () -> Unit,
  isSaving: MutableState<Boolean>,
) {
  val result = CardExporter.saveToGallery(context, bitmap)
  isSaving.value = false
  onSaveFinished(result)
  // The close animation starts 350 ms after the result is reported, whatever the result was.
  delay(350)
  closeWithAnimation()
}
