/*
 * Shows a month-by-month history calendar with the selected day's card below it, all in one
 * vertically scrolling column. HistoryScreen reads months, monthIndex, the selected date and
 * records from HistoryTimelineState, and reports changes only through callbacks. Two effects keep
 * the pager and the timeline in step: one animates the pager when monthIndex changes, and the
 * other reports the settled page's month through onMonthChanged. HistoryDetailCard shows an empty
 * placeholder or a dated card, and HistoryCard renders that card's bitmap, reusing a cached result
 * when CardBitmapProvider has one.
 */
package com.dalnerel.quoteofday.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnerel.quoteofday.R
import com.dalnerel.quoteofday.card.CardBitmapProvider
import com.dalnerel.quoteofday.card.CardRequest
import com.dalnerel.quoteofday.components.HistoryTimelineState
import com.dalnerel.quoteofday.components.MonthCalendar
import com.dalnerel.quoteofday.components.MonthCalendarGrid
import com.dalnerel.quoteofday.components.MonthCalendarHeader
import com.dalnerel.quoteofday.components.MonthCalendarWeekdayHeader
import com.dalnerel.quoteofday.data.HistoryRecord
import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.designsystem.OraTypography
import com.dalnerel.quoteofday.designsystem.Spacing
import com.dalnerel.quoteofday.designsystem.WidgetSlot
import com.dalnerel.quoteofday.history.historyCardAppearance
import com.dalnerel.quoteofday.history.toCardPayload
import java.time.LocalDate

@Composable
fun HistoryScreen(
    timeline: HistoryTimelineState,
    width: Float,
    userScrollEnabled: Boolean,
    onPreviousMonth: () -> Unit,
    onNextMonth: () -> Unit,
    onMonthChanged: (LocalDate) -> Unit,
    onSelectDate: (LocalDate) -> Unit,
    modifier: Modifier = Modifier
) {
    val months = timeline.months
    val monthIndex = timeline.monthIndex
    // Today is taken in MonthCalendar.CHINA_ZONE rather than the device zone, and each grid page
    // uses it to mark the current day.
    val today = LocalDate.now(MonthCalendar.CHINA_ZONE)
    // The page count is read lazily from months, so the pager follows changes to the list's
    // length.
    val pagerState = rememberPagerState(initialPage = monthIndex, pageCount = { months.size })
    val screenHeight = LocalConfiguration.current.screenHeightDp.toFloat()
    val gridHeight = MonthCalendar.gridHeightFor(screenHeight)
    val rowCount = MonthCalendar.rowCountFor(timeline.month)
    // The available width excludes Spacing.md on both sides, the same horizontal padding each grid
    // page applies.
    val cellEdge = MonthCalendar.cellEdgeDp(rowCount, width - Spacing.md.value * 2, gridHeight)
    // Rows of square cells with 8dp gaps; fall back to the full grid height when no cell fits.
    val rawPagerHeight = if (cellEdge <= 0f) gridHeight else cellEdge * rowCount + (rowCount - 1) * 8
    // Worked example: 6 rows with a 40dp cell edge give 6*40 + 5*8 = 280dp of pager height.
    val pagerHeight = rawPagerHeight
    val scrollState = rememberScrollState()

    // Moves the pager whenever monthIndex changes from outside, for example through the header
    // arrows. It is skipped when the pager already shows that page, so a swipe that has already
    // settled does not start a second animation.
    LaunchedEffect(monthIndex, months.size) {
        if (pagerState.currentPage != monthIndex) {
            pagerState.animateScrollToPage(monthIndex)
        }
    }

    // Report the month of the settled page once the user stops swiping.
    LaunchedEffect(pagerState, months) {
        snapshotFlow { pagerState.currentPage to pagerState.isScrollInProgress }
            .collect { (page, isScrolling) ->
                if (isScrolling) return@collect
                // getOrNull drops a page index that lies past the end of months, which can happen
                // right after the list shrinks.
                val pageDate = months.getOrNull(page) ?: return@collect
                // Only a real change of month is reported, so a page that already matches
                // timeline.month causes no callback.
                if (!MonthCalendar.isSameMonth(pageDate, timeline.month)) {
                    onMonthChanged(pageDate)
                }
            }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm)
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Spacing.md)
        ) {
            MonthCalendarHeader(
                month = timeline.month,
                canGoPrevious = monthIndex > 0,
                canGoNext = monthIndex + 1 < months.size,
                onPreviousMonth = onPreviousMonth,
                onNextMonth = onNextMonth,
                modifier = Modifier.padding(horizontal = Spacing.md, vertical = 0.dp)
            )
            MonthCalendarWeekdayHeader(Modifier.padding(horizontal = Spacing.md, vertical = 0.dp))
            // Each page is exactly width dp wide, so one month fills the view. One neighbour on
            // each side is kept composed, so the grid is already laid out when a swipe starts.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(pagerHeight.dp),
                pageSize = PageSize.Fixed(width.dp),
                beyondViewportPageCount = 1,
                userScrollEnabled = userScrollEnabled
            ) { page ->
                val pageDate = months.getOrNull(page) ?: timeline.month
                // Every page receives the same selectedDate and records, so a page only highlights
                // dates that fall inside its own month.
                MonthCalendarGrid(
                    month = pageDate,
                    selectedDate = timeline.selectedDate,
                    records = timeline.records,
                    today = today,
                    onSelectDate = onSelectDate,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = Spacing.md, vertical = 0.dp),
                    gridHeightDp = gridHeight
                )
            }
        }
        // The card width subtracts the same Spacing.md padding on both sides as the calendar grid.
        HistoryDetailCard(
            record = timeline.selectedRecord,
            width = width - Spacing.md.value * 2,
            modifier = Modifier.padding(horizontal = Spacing.md, vertical = 0.dp)
        )
        Spacer(Modifier.height(Spacing.sm))
    }
}

/**
 * Chooses between a placeholder and the dated card, depending on whether a record exists for the
 * selected date.
 */
@Composable
private fun HistoryDetailCard(
    record: HistoryRecord?,
    width: Float,
    modifier: Modifier = Modifier
) {
    // With no record, the area keeps a fixed HISTORY_EMPTY_HEIGHT_DP height and shows an icon with
    // a short message.
    if (record == null) {
        Column(
            modifier = modifier
                .fillMaxWidth()
                .height(HISTORY_EMPTY_HEIGHT_DP.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_fluent_calendar_ltr),
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = OraColors.textTertiary
            )
            Spacer(Modifier.height(Spacing.sm))
            Text(
                text = "这天还没有日签",
                color = OraColors.textSecondary,
                style = OraTypography.settingLabel
            )
        }
        // The early return keeps the dated layout below from running without a record.
        return
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Spacing.sm)
    ) {
        Text(
            text = MonthCalendar.dayLabel(record.date),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            color = OraColors.textTertiary,
            style = OraTypography.detailDate
        )
        HistoryCard(record, width)
    }
}

/**
 * Builds a CardRequest for the medium home widget slot, scaled to fit width, and shows its bitmap.
 * The first frame uses a cached bitmap if one exists. Otherwise the effect renders one and the Box
 * updates when the state changes.
 */
@Composable
private fun HistoryCard(record: HistoryRecord, width: Float) {
    val context = LocalContext.current
    val canvas = WidgetSlot.canvas(HomeFamily.MEDIUM)
    // fitScale is given the canvas height as the height limit, so the scale is set by the width
    // and the canvas's own height.
    val size = WidgetSlot.renderSize(HomeFamily.MEDIUM, WidgetSlot.fitScale(canvas, width, canvas.heightDp))
    val request = CardRequest(historyCardAppearance, record.toCardPayload(), size.widthDp, size.heightDp)
    // The state is remembered per request, so a different record or size drops the old bitmap and
    // takes a new cache lookup.
    val bitmap = remember(request) { mutableStateOf(CardBitmapProvider.cached(request)) }
    // Render only when no cached result exists for this request.
    LaunchedEffect(request) {
        if (bitmap.value == null) {
            // The render result replaces the state's value, and that value may report a failure
            // instead of carrying a bitmap.
            bitmap.value = CardBitmapProvider.render(context, request)
        }
    }

    val radius = RoundedCornerShape(HISTORY_CARD_RADIUS_DP.dp)
    Box(
        modifier = Modifier
            .size(size.widthDp.dp, size.heightDp.dp)
            .clip(radius)
            .border(HISTORY_CARD_BORDER_DP.dp, OraColors.borderSecondary.copy(alpha = 0.35f), radius),
        contentAlignment = Alignment.Center
    ) {
        // There are three outcomes: a ready bitmap is drawn, a failed result shows an error
        // message, and while rendering is still pending the clipped, bordered box stays empty.
        val cardBitmap = bitmap.value?.bitmap
        if (cardBitmap != null) {
            Image(
                bitmap = cardBitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                filterQuality = FilterQuality.None
            )
        } else if (bitmap.value?.isFailure == true) {
            Text("解析失败，请调整组件尺寸。", color = OraColors.textSecondary, fontSize = 14.sp)
        }
    }
}

/**
 * Height of the empty placeholder in dp.
 */
private const val HISTORY_EMPTY_HEIGHT_DP = 160
private const val HISTORY_CARD_RADIUS_DP = 22
/**
 * Border width in dp, drawn with borderSecondary at 35% alpha.
 */
private const val HISTORY_CARD_BORDER_DP = 0.5f
