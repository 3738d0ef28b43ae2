/*
 * Draws one pager page of the share export carousel: a fixed-size, rounded and shadowed card for
 * the style at the page index. The page reads that style's bitmap from a shared snapshot map that
 * other code fills. It shows the bitmap when present and a small spinner until then. Because the
 * map is snapshot state, the page switches from spinner to image once the bitmap is stored.
 */
package com.dalnerel.quoteofday.share

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
internal fun PagerScope.ShareExportPage(
  styles: List<ShareCardStyle>,
  bitmaps: SnapshotStateMap<ShareCardStyle, Bitmap>,
  cardWidthDp: Dp,
  cardHeightDp: Dp,
  page: Int,
) {
  // page must be a valid index into styles; an out-of-range page throws.
  val style = styles[page]
  // Null until this style's bitmap has been rendered into the map.
  val bitmap = bitmaps[style]
  // This background fills the card while the spinner shows. The when has no else branch, so each
  // new ShareCardStyle value needs its own colour here.
  val pageAccentColor = when (style) {
    ShareCardStyle.MINIMAL_LIGHT -> Color(0xFFFBF9F5)
    ShareCardStyle.MIDNIGHT_DARK -> Color(0xFF10100F)
    ShareCardStyle.THEME_ADAPTIVE -> Color(0xFF151515)
  }
  // Remembered so that the same interaction source survives recomposition of this page.
  val cardInteractionSource = remember { MutableInteractionSource() }

  // The shadow comes before the clip, so it is drawn outside the rounded card instead of being cut
  // off.
  Box(
    modifier = Modifier
      .width(cardWidthDp)
      .height(cardHeightDp)
      .shadow(
        elevation = 16.dp,
        shape = RoundedCornerShape(16.dp),
        clip = false,
        ambientColor = Color.Black.copy(alpha = 0.5f),
        spotColor = Color.Black.copy(alpha = 0.8f),
      )
      .clip(RoundedCornerShape(16.dp))
      .background(pageAccentColor)
      // Consumes taps on the card without showing a ripple.
      .clickable(
        interactionSource = cardInteractionSource,
        indication = null,
      ) { },
    contentAlignment = Alignment.Center,
  ) {
    if (bitmap != null) {
      Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "社交卡片预览",
        modifier = Modifier.fillMaxSize(),
      )
    } else {
      // Shown until the map holds a bitmap for this style.
      CircularProgressIndicator(
        modifier = Modifier.size(28.dp),
        color = Color(0xFFE8E5DF),
        strokeWidth = 2.dp,
      )
    }
  }
}
