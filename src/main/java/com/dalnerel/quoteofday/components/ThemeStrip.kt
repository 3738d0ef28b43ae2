/*
 * Draws one horizontal strip of theme thumbnails per widget family, placed side by side in a
 * single row that is shifted by the pager position so that the strip under the current page is the
 * one in view. ThemeStrip measures the available width and builds that row. Each ThemeStripWindow
 * owns a snapping LazyRow that opens on its selected theme and re-centers when the selection
 * changes, using centerDelta and centerOn to do so. ThemeStripItem wraps ThemeSwatch in an
 * arbitrated press button that reports taps through onSelect.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.dalnerel.quoteofday.card.ThemeCatalog
import com.dalnerel.quoteofday.card.ThemeThumbnailProvider
import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.designsystem.HomeMetrics
import com.dalnerel.quoteofday.designsystem.Radius
import com.dalnerel.quoteofday.designsystem.WidgetSlot
import com.dalnerel.quoteofday.interaction.GestureArbiter
import com.dalnerel.quoteofday.state.ThemeCenterRequest
import com.dalnerel.quoteofday.widget.WidgetRenderer

/**
 * Per-family horizontal theme thumbnail strips, laid out side by side and
 * translated with the pager position.
 */
@Composable
fun ThemeStrip(
    arbiter: GestureArbiter,
    pagerPosition: Float,
    isPlusActive: Boolean,
    selectedTheme: (HomeFamily) -> Int,
    centerRequest: ThemeCenterRequest?,
    onSelect: (HomeFamily, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val configuration = LocalConfiguration.current
    // The strip height is the base height multiplied by a factor derived from the screen height,
    // so the thumbnails shrink or grow with the screen.
    val carouselScale = HomeMetrics.carouselScaleFor(configuration.screenHeightDp)
    val stripHeight = HomeMetrics.stripHeight * carouselScale
    // BoxWithConstraints supplies maxWidth for sizing each window, and clipToBounds hides the
    // neighbouring family strips that overflow the wide row.
    BoxWithConstraints(modifier = modifier.fillMaxWidth().height(stripHeight).clipToBounds()) {
        // Converts the pager position into pixels. For example, a pagerPosition of 1.5 with a
        // 400px strip gives translationX = -600, which shows the right half of the second strip
        // and the left half of the third.
        val stripWidthPx = constraints.maxWidth.toFloat()
        // With unbounded wrapContentSize the row can be wider than its parent. Its width is
        // maxWidth times the number of families, so each window fills exactly one viewport.
        Row(
            modifier = Modifier
                .wrapContentSize(align = Alignment.TopStart, unbounded = true)
                .width(maxWidth * WidgetSlot.families.size)
                .fillMaxHeight()
                .graphicsLayer { translationX = -pagerPosition * stripWidthPx },
        ) {
            // rememberLazyListState is called inside the loop, so each state is tied to its
            // position in the families list rather than to the family itself.
            WidgetSlot.families.forEach { family ->
                // Pager position only translates the shared row; each window keeps
                // its own list state.
                ThemeStripWindow(
                    family = family,
                    itemWidth = this@BoxWithConstraints.maxWidth,
                    state = rememberLazyListState(),
                    arbiter = arbiter,
                    isPlusActive = isPlusActive,
                    carouselScale = carouselScale,
                    stripHeight = stripHeight,
                    selectedThemeId = selectedTheme(family),
                    request = centerRequest,
                    onSelect = onSelect,
                )
            }
        }
    }
}

/**
 * Shows one family's themes in a LazyRow exactly one viewport wide, and keeps the selected theme
 * centered.
 */
@Composable
private fun ThemeStripWindow(
    family: HomeFamily,
    itemWidth: Dp,
    state: LazyListState,
    arbiter: GestureArbiter,
    isPlusActive: Boolean,
    carouselScale: Float,
    stripHeight: Dp,
    selectedThemeId: Int,
    request: ThemeCenterRequest?,
    onSelect: (HomeFamily, Int) -> Unit,
) {
    // Ordered theme ids for this family. Which ids appear depends on isPlusActive, so indexes are
    // only valid for the current list.
    val strip = ThemeCatalog.themesForSize(family, isPlusActive)
    val stripMetrics = ThemeStripMetrics.of(family, carouselScale)
    // Half of the leftover width is used as padding on each side so the first and last slots can
    // reach the center. For example, a 360dp window with 100dp slots gives 130dp on each side. A
    // slot wider than the window gets 0.
    val sideInset = ((itemWidth - stripMetrics.slotWidth.dp) / 2f).coerceAtLeast(0.dp)
    // Per-window first-composition flag: a fresh strip opens on its assigned
    // theme without animating there.
    val positioned = remember(family) { mutableStateOf(false) }
    // The guard makes this jump run once for each remembered flag, even when isPlusActive later
    // relaunches the effect.
    LaunchedEffect(family, isPlusActive) {
        if (positioned.value) return@LaunchedEffect
        val index = strip.indexOf(selectedThemeId)
        // An index of -1 (theme absent) is skipped, and so is index 0, the first item, which is
        // already at the start.
        if (index > 0) {
            // scrollToItem places the item at the start of the content area. The follow-up
            // scrollBy then shifts it to the center, ignoring an offset of 2px or less.
            state.scrollToItem(index)
            // Converge exactly on the center after the jump.
            val delta = centerDelta(state, index)
            if (delta != null && kotlin.math.abs(delta) > 2f) state.scrollBy(delta)
        }
        positioned.value = true
    }
    // This effect runs on first composition and on every selection or plan change, and animates
    // the selected theme to the center.
    LaunchedEffect(family, selectedThemeId, isPlusActive) {
        centerOn(
            strip = strip,
            family = family,
            state = state,
            themeId = selectedThemeId,
        )
    }
    LazyRow(
        modifier = Modifier.width(itemWidth).fillMaxHeight(),
        state = state,
        contentPadding = PaddingValues(horizontal = sideInset, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(HomeMetrics.thumbnailGap),
        verticalAlignment = Alignment.CenterVertically,
        flingBehavior = rememberSnapFlingBehavior(state),
    ) {
        // Items are addressed by index without keys, so each slot is identified by its position in
        // the strip.
        items(strip.size) { index ->
            val themeId = strip[index]
            ThemeStripItem(
                themeId = themeId,
                selected = themeId == selectedThemeId,
                arbiter = arbiter,
                onSelect = onSelect,
                family = family,
                metrics = stripMetrics,
                stripHeight = stripHeight,
                carouselScale = carouselScale,
            )
        }
    }
}

/** A theme swatch that selects [themeId] for [family] when tapped. */
@Composable
private fun ThemeStripItem(
    themeId: Int,
    selected: Boolean,
    arbiter: GestureArbiter,
    onSelect: (HomeFamily, Int) -> Unit,
    family: HomeFamily,
    metrics: ThemeStripMetrics,
    stripHeight: Dp,
    carouselScale: Float,
) {
    // Taps go through a press button coordinated by the shared arbiter. The click reports the
    // family together with this theme id.
    ArbitratedPressButton(
        arbiter = arbiter,
        modifier = Modifier
            .width(metrics.itemWidth.dp)
            .height(stripHeight)
            .semantics { contentDescription = "主题 $themeId" },
        onClick = { onSelect(family, themeId) },
    ) { _ ->
        ThemeSwatch(themeId, family, metrics, selected, carouselScale)
    }
}

/** How far [index] is from the viewport's center, in px — null if it isn't laid out. */
private fun centerDelta(state: LazyListState, index: Int): Float? {
    // Only visible items have layout info, so an off-screen index yields null.
    val layout = state.layoutInfo
    val item = layout.visibleItemsInfo.firstOrNull { it.index == index } ?: return null
    // The anchor is the midpoint of the viewport. For a 0..400 viewport with an item at offset 250
    // and size 100, the delta is 300 - 200 = 100, and scrolling by +100 brings that item to the
    // center.
    val anchor = (layout.viewportStartOffset + layout.viewportEndOffset) / 2f
    return item.offset + item.size / 2f - anchor
}

// Animates [themeId] (or the family's fallback theme) to the viewport center;
// a theme absent from the strip is a no-op.
private suspend fun centerOn(
    strip: List<Int>,
    family: HomeFamily,
    state: LazyListState,
    themeId: Int,
) {
    // The index is taken from the theme itself or, failing that, from the family's fallback via
    // ThemeCatalog.themeFor. If neither is in the strip, the function returns.
    val index = strip.indexOf(themeId).takeIf { it >= 0 }
        ?: ThemeCatalog.themeFor(themeId, family).let { strip.indexOf(it) }
            .takeIf { it >= 0 } ?: return
    val delta = centerDelta(state, index)
    if (delta != null) {
        // Offsets of 2px or less are ignored to avoid tiny animations.
        if (kotlin.math.abs(delta) > 2f) state.animateScrollBy(delta)
    } else {
        // Not laid out yet — jump there, then converge exactly.
        state.animateScrollToItem(index)
        // The item is measured again after the scroll, because animateScrollToItem aligns it to
        // the start, not the center.
        val settled = centerDelta(state, index)
        if (settled != null && kotlin.math.abs(settled) > 2f) state.animateScrollBy(settled)
    }
}

/**
 * Draws one thumbnail cell: the background colour, the cached or loaded art, an optional wash, and
 * selection borders.
 */
@Composable
internal fun ThemeSwatch(
    themeIndex: Int,
    family: HomeFamily,
    metrics: ThemeStripMetrics,
    selected: Boolean,
    carouselScale: Float = 1f,
) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val theme = WidgetRenderer.getTheme(themeIndex)
    val background = Color(theme.background)
    // The cell height is 56dp times carouselScale, for example 50.4dp at 0.9. It is independent of
    // stripHeight and of the metrics.
    val stripH = (carouselScale * 56f).dp
    // The rounded pixel height is used both as a cache key and as the load size, so a different
    // density or scale produces a separate bitmap.
    val targetPx = with(density) { stripH.roundToPx() }
    // Seed from the thumbnail cache so a recycled row can show its bitmap on the
    // first frame; a miss is filled by the load below.
    val bitmap = remember(themeIndex, family, targetPx) {
        // The keys reset the state whenever the theme, family or size changes, so a reused cell
        // never shows another theme's art.
        mutableStateOf(ThemeThumbnailProvider.cached(themeIndex, family, targetPx))
    }
    LaunchedEffect(themeIndex, family, targetPx) {
        if (bitmap.value == null) {
            // The load runs only after a cache miss. If it also returns null, the cell keeps
            // showing just the background colour.
            bitmap.value = ThemeThumbnailProvider.load(context, themeIndex, family, targetPx)
        }
    }
    val shape = RoundedCornerShape(Radius.sm)
    // The scale sits on the graphicsLayer, so the selected cell grows in rendering
    // only and its measured footprint in the row stays the same.
    Box(
        modifier = Modifier
            .graphicsLayer {
                // The selected cell is drawn at 110% of its size.
                val s = if (selected) 1.1f else 1f
                scaleX = s
                scaleY = s
            }
            .width(metrics.itemWidth.dp)
            .height(stripH)
            .clip(shape)
            .background(background),
    ) {
        // Until a bitmap is available, only the theme background colour is visible.
        bitmap.value?.let { image ->
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        }
        // A wash opacity of zero or less adds no overlay.
        if (theme.washOpacity > 0f) {
            // Tint the art with the theme background at the theme's wash opacity.
            Box(
                Modifier
                    .matchParentSize()
                    .background(background.copy(alpha = theme.washOpacity)),
            )
        }
        // Selection indicator: a thin ring, thicker and white when selected.
        Box(
            Modifier
                .matchParentSize()
                .border(
                    width = if (selected) 3.dp else 1.dp,
                    color = if (selected) Color.White else Color.Black.copy(alpha = 0.5f),
                    shape = shape,
                ),
        )
        // The black outline is drawn after the white ring, so it sits on top of it.
        if (selected) {
            // Black outline keeps the white ring visible on bright theme art.
            Box(
                Modifier
                    .matchParentSize()
                    .border(width = 1.5.dp, color = Color.Black, shape = shape),
            )
        }
    }
}
