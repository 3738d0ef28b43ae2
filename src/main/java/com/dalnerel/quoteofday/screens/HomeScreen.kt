/*
 * Builds the home screen as a vertical column: a preview band with a horizontal pager of widget
 * slot cards, page dots, an optional loading caption, a theme strip, and a scrolling configuration
 * form. The pager and `ShellState.sizeIndex` are kept in step by three effects. Settled swipes
 * write the index, and a vertical drag lock or an outside index change scrolls the pager back to
 * it. Geometry is reported back through `onSlotRect`, `onConfigRect` and `onConfigAtTop`, while
 * every config and theme callback is passed straight through to child components.
 */
package com.dalnerel.quoteofday.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalnerel.quoteofday.card.CardAppearanceFactory
import com.dalnerel.quoteofday.card.ThemeCatalog
import com.dalnerel.quoteofday.components.EmptyTodayContent
import com.dalnerel.quoteofday.components.PreviewConfigSection
import com.dalnerel.quoteofday.components.PreviewSlotCard
import com.dalnerel.quoteofday.components.SizePager
import com.dalnerel.quoteofday.components.SizePagerDots
import com.dalnerel.quoteofday.components.ThemeStrip
import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.designsystem.HomeMetrics
import com.dalnerel.quoteofday.designsystem.LoadingCopy
import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.designsystem.OraTypography
import com.dalnerel.quoteofday.designsystem.Spacing
import com.dalnerel.quoteofday.designsystem.WidgetSlot
import com.dalnerel.quoteofday.interaction.DragAxis
import com.dalnerel.quoteofday.interaction.GestureArbiter
import com.dalnerel.quoteofday.state.ShellState
import com.dalnerel.quoteofday.widget.WidgetDataStore
import kotlinx.coroutines.delay

@Composable
fun HomeScreen(
    payload: WidgetDataStore.DayPayload?,
    config: WidgetDataStore.Config,
    shell: ShellState,
    arbiter: GestureArbiter,
    onSlotRect: (Rect?) -> Unit,
    onConfigRect: (Rect) -> Unit,
    onConfigAtTop: (Boolean) -> Unit,
    onMood: (String?) -> Unit,
    onFont: (String?) -> Unit,
    onAlignment: (String) -> Unit,
    onItalic: (Boolean) -> Unit,
    onBold: (Boolean) -> Unit,
    onPoeticBreak: (Boolean) -> Unit,
    onGlow: (Boolean) -> Unit,
    onInk: (String?) -> Unit,
    onLockedTap: () -> Unit,
    onCardTap: () -> Unit,
    onThemeSelected: (HomeFamily, Int) -> Unit,
    loading: Boolean = false,
) {
    val density = LocalDensity.current
    val family = shell.family
    val plus = config.isPlusActive
    val form = CardAppearanceFactory.sizeAppearance(config, family)
    val activeThemeIndex = CardAppearanceFactory.themeIndex(config, family)
    // The carousel needs both a payload and a switchable catalog for this family and plan; the
    // flag also decides band height, whether the theme strip is shown and whether a slot rect is
    // reported.
    val showsCarousel = payload != null && ThemeCatalog.isSwitchable(family, plus)
    // The preview band is sized from the screen height and whether the theme row is shown.
    val configuration = LocalConfiguration.current
    val screenHeightDp = configuration.screenHeightDp.toFloat()
    val previewScale = HomeMetrics.previewScaleFor(screenHeightDp, showsCarousel)
    // First-pass height of the large canvas at the height-based scale, in dp; it is fed back into
    // the width-aware refit below as `scaledLargeHeightDp`.
    val layerHeightDp = WidgetSlot.canvas(HomeFamily.LARGE).heightDp * previewScale

    // While nothing is dragging, the page the pager lands on becomes `shell.sizeIndex`.
    val pagerState = rememberPagerState(initialPage = shell.sizeIndex) { WidgetSlot.families.size }
    // The flow emits page and scrolling pairs whenever either changes, and the index is written
    // only once scrolling stops. Pages that the pager passes through mid-swipe (say page 1 while
    // flinging from 0 to 2) never reach `shell`.
    LaunchedEffect(pagerState) {
        snapshotFlow { pagerState.currentPage to pagerState.isScrollInProgress }
            .collect { (page, scrolling) ->
                if (!scrolling && page != shell.sizeIndex) {
                    shell.sizeIndex = page
                }
            }
    }
    // A vertical drag lock snaps the pager back onto `shell.sizeIndex`.
    LaunchedEffect(shell.lockedAxis) {
        // `scrollToPage` jumps with no animation, so the preview is back on the committed size
        // before the vertical gesture draws anything.
        if (shell.lockedAxis == DragAxis.VERTICAL &&
            pagerState.currentPage != shell.sizeIndex
        ) {
            pagerState.scrollToPage(shell.sizeIndex)
        }
    }
    // A size requested from outside (a widget tap while open) moves the idle pager onto it.
    LaunchedEffect(shell.sizeIndex) {
        // Skipping while a scroll is in progress avoids fighting the user's drag. When the first
        // effect writes the index after a settled swipe, this effect reruns but finds
        // `currentPage` already equal and does nothing.
        if (!pagerState.isScrollInProgress && pagerState.currentPage != shell.sizeIndex) {
            pagerState.scrollToPage(shell.sizeIndex)
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // 1. Preview band — the carousel center is the applied preview.
        var areaBounds by remember { mutableStateOf<Rect?>(null) }
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxWidth()
                .height(HomeMetrics.previewBandDp(previewScale, screenHeightDp, showsCarousel).dp),
        ) {
            // `constraints` are in pixels, so dividing by density gives dp; for example, 1080 px
            // at density 2.625 gives about 411.4 dp.
            val pageWidthDp = constraints.maxWidth / density.density
            // The scale is refitted to the width actually available to the pager.
            val fittedScale = HomeMetrics.previewScaleFor(
                screenHeightDp = screenHeightDp,
                carouselVisible = showsCarousel,
                containerWidthDp = pageWidthDp,
                scaledLargeHeightDp = layerHeightDp,
            )
            // The height uses the refitted scale rather than `previewScale`. Because `offset`
            // comes before `onGloballyPositioned`, the stored bounds include the top inset.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height((WidgetSlot.canvas(HomeFamily.LARGE).heightDp * fittedScale).dp)
                    .offset(y = HomeMetrics.previewTopInset)
                    .onGloballyPositioned { areaBounds = it.boundsInRoot() },
            ) {
                // With no payload the pager is not composed at all, though `pagerState` and its
                // effects still exist.
                if (payload == null) {
                    EmptyTodayContent(Modifier.fillMaxSize())
                } else {
                    SizePager(
                        state = pagerState,
                        userScrollEnabled = shell.allowsHorizontalPaging,
                        pageWidthDp = pageWidthDp,
                        layerHeightDp = WidgetSlot.canvas(HomeFamily.LARGE).heightDp * fittedScale,
                        previewScale = fittedScale,
                        themeDragDp = shell.themeDrag,
                    ) { pageFamily, scale ->
                        PreviewSlotCard(pageFamily, config, payload, scale, arbiter, onCardTap)
                    }
                }
            }
            // The slot's rendered box, centered in the preview area and padded for touch,
            // is reported as the slot hit rect; without a carousel there is none.
            LaunchedEffect(areaBounds, family, showsCarousel, pageWidthDp, fittedScale) {
                // Copying the delegated state into a local lets the null check smart-cast.
                val area = areaBounds
                if (showsCarousel && area != null) {
                    val canvas = WidgetSlot.canvas(family)
                    // This gives the scale of the currently selected family's slot within the
                    // page, computed from the same width, large-canvas height and scale that the
                    // pager receives, so the rect matches what is drawn.
                    val slotScale = WidgetSlot.displayScale(
                        canvas,
                        pageWidthDp,
                        WidgetSlot.canvas(HomeFamily.LARGE).heightDp * fittedScale,
                        fittedScale,
                    )
                    val hitPadding = with(density) { HomeMetrics.slotHitPadding.toPx() }
                    // Half extents are in pixels: dp size times slot scale times density, halved,
                    // plus padding. For example, a 150 dp wide canvas at scale 0.8 and density 2
                    // gives 120 px, plus the padding, on each side of the center.
                    val halfSlotW = canvas.widthDp * slotScale * density.density / 2f + hitPadding
                    val halfSlotH = canvas.heightDp * slotScale * density.density / 2f + hitPadding
                    onSlotRect(
                        Rect(
                            left = area.center.x - halfSlotW,
                            top = area.center.y - halfSlotH,
                            right = area.center.x + halfSlotW,
                            bottom = area.center.y + halfSlotH,
                        ),
                    )
                } else {
                    // Clearing the rect tells the caller that there is no slot to hit-test, either
                    // because there is no carousel or because the area is not yet positioned.
                    onSlotRect(null)
                }
            }
        }

        // Size pager hint line under the band.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = Spacing.md, top = HomeMetrics.indicatorGap, end = Spacing.md),
            contentAlignment = Alignment.Center,
        ) {
            // The dots follow `shell.sizeIndex`, so they change only after a swipe settles, not
            // while dragging.
            SizePagerDots(count = WidgetSlot.families.size, selectedIndex = shell.sizeIndex)
        }

        // Loading line; after 20 seconds it switches to the waiting caption.
        if (loading) {
            // Because this state is remembered inside `if (loading)`, it is discarded when loading
            // ends, so the next load starts counting from zero again.
            var pendingElapsed by remember { mutableStateOf(0L) }
            LaunchedEffect(loading) {
                pendingElapsed = 0L
                // If loading turns false, this effect leaves composition and the delay is
                // cancelled before the caption switches.
                delay(20_000L)
                pendingElapsed = 20_000L
            }
            Text(
                text = LoadingCopy.waiting(pendingElapsed),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = Spacing.md, top = HomeMetrics.indicatorGap, end = Spacing.md),
                textAlign = TextAlign.Center,
                style = OraTypography.settingValue,
                color = OraColors.textTertiary,
            )
        }

        // 2. Theme row — shown only when the carousel is switchable.
        if (showsCarousel) {
            // The fractional position lets the strip track a swipe continuously; for example, page
            // 1 with an offset of 0.25 gives 1.25.
            val position = pagerState.currentPage + pagerState.currentPageOffsetFraction
            ThemeStrip(
                arbiter = arbiter,
                pagerPosition = position,
                isPlusActive = plus,
                selectedTheme = { target ->
                    CardAppearanceFactory.sizeAppearance(config, target).themeIndex
                    CardAppearanceFactory.themeIndex(config, target)
                },
                centerRequest = shell.centerRequest,
                onSelect = { selectedFamily, index -> onThemeSelected(selectedFamily, index) },
                modifier = Modifier.padding(top = HomeMetrics.indicatorGap),
            )
        }

        // 3. Config form. Reports whether it is scrolled to the top.
        val configScroll = rememberScrollState()
        LaunchedEffect(configScroll) {
            // `snapshotFlow` emits only when the boolean changes, so `onConfigAtTop` is called
            // once on start and then only on transitions to and from the top.
            snapshotFlow { configScroll.value == 0 }.collect(onConfigAtTop)
        }
        // `weight(1f)` gives the form whatever height is left below the band, dots, caption and
        // strip; its root bounds are reported on every placement.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(configScroll)
                .onGloballyPositioned { onConfigRect(it.boundsInRoot()) }
                .padding(
                    start = Spacing.md,
                    top = Spacing.md,
                    end = Spacing.md,
                    bottom = Spacing.lg,
                ),
        ) {
            // The form receives the size appearance and active theme index that were computed once
            // at the top for the current family, so it reflects the same values as the preview.
            PreviewConfigSection(
                arbiter = arbiter,
                appearance = form,
                inkIndex = activeThemeIndex,
                mood = config.selectedMood,
                unlocked = plus,
                onMood = onMood,
                onFont = onFont,
                onAlignment = onAlignment,
                onItalic = onItalic,
                onBold = onBold,
                onPoeticBreak = onPoeticBreak,
                onGlow = onGlow,
                onInk = onInk,
                onLockedTap = onLockedTap,
            )
        }
    }
}
