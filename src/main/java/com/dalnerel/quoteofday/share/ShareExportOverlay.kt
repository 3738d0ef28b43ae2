/*
 * Shows a full-screen modal that renders the day's quote into three share-card bitmaps off the
 * main thread, lets the user swipe between them and saves the chosen one. One animated progress
 * value, from 0 (hidden) to 1 (shown), drives the scrim opacity and the content's fade, scale and
 * slide. Dismissal animates that value back to 0 and only then calls onDismiss. Rendered bitmaps
 * live in a state map keyed by style, which is passed to every pager page. The save button acts
 * only once the current page's bitmap exists, then hands it to saveShareCard together with the
 * result callback, dismiss and the saving flag.
 */
package com.dalnerel.quoteofday.share

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnerel.quoteofday.card.SaveResult
import com.dalnerel.quoteofday.widget.WidgetDataStore
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ShareExportOverlay(
    visible: Boolean,
    payload: WidgetDataStore.DayPayload,
    themeIndex: Int = 0,
    fontFile: String? = null,
    selectedMood: String? = null,
    dateOverride: LocalDate? = null,
    onDismiss: () -> Unit,
    onSaveFinished: (SaveResult) -> Unit
) {
    // Returning before any remember call means the overlay's remembered state (bitmaps, animation,
    // closing flag) is not kept while hidden, so showing it again starts from a fresh entry
    // animation and new renders.
    if (!visible) return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // The list order fixes the page order, so page 0 is THEME_ADAPTIVE. The indicator dots and the
    // save button both index this list with pagerState.currentPage.
    val styles = remember { listOf(ShareCardStyle.THEME_ADAPTIVE, ShareCardStyle.MINIMAL_LIGHT, ShareCardStyle.MIDNIGHT_DARK) }
    // A snapshot state map, so bitmaps written from the background render trigger recomposition of
    // the pages and the save button that read it.
    val cards = remember { mutableStateMapOf<ShareCardStyle, Bitmap>() }
    // Restarts whenever any render input changes.
    LaunchedEffect(payload, themeIndex, fontFile, selectedMood, dateOverride) {
        // Rendering runs on the Default dispatcher so bitmap drawing stays off the main thread.
        // Styles are rendered one after another, in list order.
        withContext(Dispatchers.Default) {
            styles.forEach { style ->
                if (cards[style] == null) {
                    // Catching per style keeps one failing render from stopping the others. A
                    // failed style has no bitmap, so its page has nothing to save.
                    runCatching {
                        val bitmap = ShareCardRenderer.render(
                            context = context,
                            payload = payload,
                            style = style,
                            themeIndex = themeIndex,
                            fontFile = fontFile,
                            selectedMood = selectedMood,
                            dateOverride = dateOverride,
                        )
                        cards[style] = bitmap
                    }.onFailure {
                        // A failed render leaves this style without a bitmap.
                    }
                }
            }
        }
    }

    // A damping ratio of 0.82 is below 1, so the spring can overshoot past 1. That is why the
    // alpha derived from this value is clamped.
    val springProgress = remember { androidx.compose.animation.core.Animatable(initialValue = 0f) }
    val isClosing = remember { mutableStateOf(false) }

    // Keyed on Unit, so the entry animation runs once each time the overlay enters composition.
    LaunchedEffect(Unit) {
        springProgress.animateTo(
            targetValue = 1f,
            animationSpec = androidx.compose.animation.core.spring(
                dampingRatio   = 0.82f,
                stiffness      = 305f
            )
        )
    }

    // The page count comes from the style list, which gives three pages.
    val pagerState = rememberPagerState(initialPage = 0) { styles.size }
    val isSaving = remember { mutableStateOf(false) }

    // The isClosing guard turns repeated taps or drag events during the exit animation into
    // no-ops, so onDismiss runs at most once per showing. Starting the 150 ms tween also
    // interrupts the entry spring if it is still running.
    fun dismiss() {
        if (isClosing.value) return
        isClosing.value = true
        scope.launch {
            springProgress.animateTo(0f, androidx.compose.animation.core.tween(150))
            onDismiss()
        }
    }

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = springProgress.value * 0.78f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = ::dismiss
            )
            .pointerInput(Unit) {
                // Positive dragAmount means a downward drag, in pixels per event. A single event
                // moving more than 30 px down dismisses the overlay, and upward drags are ignored.
                detectVerticalDragGestures { _, dragAmount ->
                    if (dragAmount > 30f) dismiss()
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // Cards keep a 3:4 aspect ratio within the available space.
        val cardHeight = minOf(maxHeight * 0.64f, (maxWidth - 72.dp) * (4f / 3f))
        // Worked example: with maxWidth 360dp and maxHeight 800dp, the height is min(512dp, 384dp)
        // = 384dp and the width is 288dp.
        val cardWidth = cardHeight * 0.75f

        Column(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    alpha = springProgress.value.coerceIn(0f, 1f)
                    // Scale grows from 0.92 at progress 0 to 1.0 at progress 1. The offset shrinks
                    // from 60dp below centre to none over the same range.
                    val s = 0.92f + 0.08f * springProgress.value
                    scaleX = s
                    scaleY = s
                    translationY = 60.dp.toPx() * (1f - springProgress.value)
                },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The horizontal padding of (maxWidth − cardWidth) / 2 centres the current card. In
            // the 360dp example that is 36dp per side, so with 16dp page spacing about 20dp of
            // each neighbouring card shows.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(cardHeight),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(
                    horizontal = (this@BoxWithConstraints.maxWidth - cardWidth) / 2,
                    vertical = 0.dp
                ),
                pageSpacing = 16.dp
            ) { page ->
                ShareExportPage(styles, cards, cardWidth, cardHeight, page)
            }

            Spacer(Modifier.height(28.dp))

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One dot per style. The current page's dot is 6dp and solid white, and the others
                // are 5dp at 28% white.
                repeat(styles.size) { iterationIndex ->
                    val isSelected = pagerState.currentPage == iterationIndex
                    Box(
                        modifier = Modifier
                            .size(if (isSelected) 6.dp else 5.dp)
                            .clip(CircleShape)
                            .background(
                                if (isSelected) Color.White
                                else Color.White.copy(alpha = 0.28f)
                            )
                    )
                }
            }

            Spacer(Modifier.height(32.dp))

            // Taps are ignored while a save is running. If the current style has no bitmap yet,
            // the tap returns before isSaving is set, so it does nothing until that render
            // finishes.
            Surface(
                onClick = {
                    if (isSaving.value) return@Surface
                    val style = styles[pagerState.currentPage]
                    val bitmap = cards[style] ?: return@Surface
                    isSaving.value = true
                    scope.launch {
                        // saveShareCard receives the result callback, dismiss and the isSaving
                        // state, so how the save ends is handled there.
                        saveShareCard(context, bitmap, onSaveFinished, ::dismiss, isSaving)
                    }
                },
                modifier = Modifier
                    .height(50.dp)
                    .width(180.dp),
                shape = RoundedCornerShape(25.dp),
                color = Color(0xFFF0EDE6),
                shadowElevation = 8.dp
            ) {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxSize()
                ) {
                    // While a save runs, a small spinner and spacer appear before the label.
                    if (isSaving.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = Color(0xFF1E160C)
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = "QUOTE OF THE DAY",
                            style = MaterialTheme.typography.labelLarge.copy(
                                fontWeight = FontWeight.Bold,
                                letterSpacing = (1.1f).sp,
                                fontSize = 12.5.sp
                            ),
                            color = Color(0xFF1E160C)
                        )
                    } else {
                        Text(
                            text = "Quote of the day",
                            style = MaterialTheme.typography.labelLarge.copy(
                                fontWeight = FontWeight.Bold,
                                letterSpacing = (1.1f).sp,
                                fontSize = 12.5.sp
                            ),
                            color = Color(0xFF1E160C)
                        )
                    }
                }
            }
        }
    }
}
