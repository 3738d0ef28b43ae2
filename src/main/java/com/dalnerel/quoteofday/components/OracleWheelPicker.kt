/*
 * A vertical wheel picker: a lazy list three rows tall, padded by one row above and below, so the
 * item at the first visible index sits in the middle row. A derived centered index rounds the
 * scroll offset to the nearest item. It sets the bolder weight and is sent to the callback once a
 * user scroll settles. A new selectedIndex from outside scrolls the list unless it is already
 * moving. Tapping a row animates it to the middle, and each row fades with its distance from the
 * center.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnerel.quoteofday.designsystem.OraColors
import kotlin.math.abs
import kotlinx.coroutines.launch

@Composable
fun OracleWheelColumn(
    itemsCount: Int,
    selectedIndex: Int,
    onSelectedIndexChanged: (Int) -> Unit,
    labelForIndex: (Int) -> String,
    modifier: Modifier = Modifier,
    itemHeight: Dp = 36.dp
) {
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val itemHeightPx = with(density) { itemHeight.toPx() }

    // With itemsCount 0, the upper bound becomes 0, so coerceIn(0, 0) returns 0 instead of
    // throwing on an inverted range.
    val safeIndex = selectedIndex.coerceIn(0, (itemsCount - 1).coerceAtLeast(0))
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = safeIndex)
    val fling = rememberSnapFlingBehavior(lazyListState = listState)

    // This re-runs on each new selectedIndex. It is skipped while a scroll is in progress so that
    // an outside update never jumps the list under the user's drag.
    LaunchedEffect(selectedIndex) {
        if (!listState.isScrollInProgress && listState.firstVisibleItemIndex != selectedIndex) {
            listState.scrollToItem(selectedIndex.coerceIn(0, (itemsCount - 1).coerceAtLeast(0)))
        }
    }

    val centeredIndex by remember(itemsCount, itemHeightPx) {
        derivedStateOf {
            val first = listState.firstVisibleItemIndex
            val offset = listState.firstVisibleItemScrollOffset
            // Rounds to the nearer row: with itemHeightPx 72 and first 5, an offset of 40 is at
            // least 36, giving 6, while an offset of 30 keeps 5.
            val partial = if (offset >= itemHeightPx / 2f) 1 else 0
            (first + partial).coerceIn(0, (itemsCount - 1).coerceAtLeast(0))
        }
    }

    // Report the centered item only after a scroll has happened and settled.
    var didInitialScroll by remember { mutableStateOf(false) }
    // The list starts idle, so without the flag the first composition would call the callback with
    // no scroll having happened. Only the change from scrolling to idle after a real scroll
    // reports the index.
    LaunchedEffect(listState.isScrollInProgress) {
        if (listState.isScrollInProgress) {
            didInitialScroll = true
        } else if (didInitialScroll) {
            onSelectedIndexChanged(centeredIndex)
        }
    }

    LazyColumn(
        state = listState,
        flingBehavior = fling,
        modifier = modifier
            .height(itemHeight * 3),
        contentPadding = PaddingValues(vertical = itemHeight)
    ) {
        items(itemsCount) { index ->
            val isDiscrete = index == centeredIndex

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(itemHeight)
                    .graphicsLayer {
                        // This is the distance from this row's top to the first visible row's top,
                        // which is the centered row because of the padding. For index 7, first 6,
                        // offset 18 and 72 px rows, it is |72 − 18| = 54, so t = 0.75 and alpha =
                        // 0.4375.
                        val distPx = abs((index - listState.firstVisibleItemIndex) * itemHeightPx -
                                listState.firstVisibleItemScrollOffset)
                        val t = (distPx / itemHeightPx).coerceIn(0f, 1f)
                        alpha = (1f - t * 0.75f).coerceIn(0.25f, 1f)
                    }
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {
                        // Animating the row to the first visible index puts it in the middle. The
                        // scroll flag then falls, so the effect above reports the tapped index.
                        scope.launch { listState.animateScrollToItem(index) }
                    },
                contentAlignment = Alignment.Center
            ) {
                // Only the centered row gets Medium weight, and it updates live as centeredIndex
                // changes during a drag.
                Text(
                    text = labelForIndex(index),
                    style = TextStyle(
                        color = OraColors.textPrimary,
                        fontSize = 19.sp,
                        fontWeight = if (isDiscrete) FontWeight.Medium else FontWeight.Normal,
                        fontFamily = FontFamily.Serif,
                        textAlign = TextAlign.Center
                    )
                )
            }
        }
    }
}
