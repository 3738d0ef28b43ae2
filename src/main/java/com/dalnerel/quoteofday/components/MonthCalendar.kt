/*
 * Builds a Sunday-first month calendar: the MonthCalendar object holds the date and size math, and
 * the composables draw it as a header, a weekday row and a day grid. MonthCalendarGrid turns the
 * month into a flat list of cells and works out the row count and a square cell edge from its
 * width and the given height. It then draws one MonthCalendarDayCell per day, colouring each by
 * selection, today, future state and any matching HistoryRecord. Taps come back as
 * onSelectDate(date), and the header only reports arrow taps, so the caller owns the month state.
 * The weekday labels, the cells list and the 8dp gaps must agree so the columns line up.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalnerel.quoteofday.R
import com.dalnerel.quoteofday.data.HistoryRecord
import com.dalnerel.quoteofday.designsystem.Mood
import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.designsystem.OraTypography
import com.dalnerel.quoteofday.designsystem.Radius
import com.dalnerel.quoteofday.designsystem.Spacing
import java.time.LocalDate
import java.time.ZoneId

/**
 * Pure calendar logic for the month grid: geometry derived from the screen
 * size, the grid cells of a month, and Chinese date labels.
 */
object MonthCalendar {
    /** Labels as rendered on screen, `["日", "一", ..., "六"]`, starting on Sunday. */
    val weekdayLabels: List<String> = listOf("日", "一", "二", "三", "四", "五", "六")
    /**
     * Gap in dp between columns and rows; cellEdgeDp subtracts 6 column gaps and rowCount - 1 row
     * gaps based on it, and the grid composables draw the same 8dp.
     */
    const val GRID_SPACING_DP = 8
    /**
     * Upper bound for the grid height; also the fallback height used by gridHeightFor and
     * rowHeightDp.
     */
    const val GRID_HEIGHT_DP = 300f
    const val GRID_MIN_HEIGHT_DP = 150f
    /**
     * The header, detail card, tail and minimum gap constants add up to 284dp, which gridHeightFor
     * takes from the screen height.
     */
    const val HEADER_HEIGHT_DP = 62f
    const val DETAIL_CARD_HEIGHT_DP = 158f
    const val DETAIL_TAIL_DP = 24f
    const val DETAIL_MIN_GAP_DP = 40f

    /**
     * Monday-first, unlike weekdayLabels, because it is indexed by DayOfWeek.value - 1 (Monday =
     * 1).
     */
    private val weekdayNames = listOf(
        "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日",
    )

    /**
     * Returns the height left for the grid once the other fixed parts are taken away, kept between
     * 150 and 300.
     */
    fun gridHeightFor(screenHeightDp: Float): Float {
        // A non-positive screen height (not yet measured) falls back to the full 300dp.
        if (screenHeightDp <= 0f) return GRID_HEIGHT_DP
        // Examples: 800 - 284 = 516, capped to 300; 500 gives 216; 400 gives 116, raised to 150.
        return (screenHeightDp - HEADER_HEIGHT_DP - DETAIL_CARD_HEIGHT_DP - DETAIL_TAIL_DP - DETAIL_MIN_GAP_DP)
            .coerceIn(GRID_MIN_HEIGHT_DP, GRID_HEIGHT_DP)
    }

    /**
     * Largest square cell edge that fits both 7 columns across and rowCount rows down; 0 signals
     * bad input.
     */
    fun cellEdgeDp(rowCount: Int, gridWidthDp: Float, gridHeightDp: Float): Float {
        if (rowCount <= 0 || gridWidthDp <= 0f || gridHeightDp <= 0f) return 0f
        val widthLimited = (gridWidthDp - GRID_SPACING_DP * 6) / 7f
        val heightLimited = (gridHeightDp - GRID_SPACING_DP * (rowCount - 1)) / rowCount
        // Example: width 360, height 300, 6 rows gives (360 - 48) / 7 ≈ 44.57 and (300 - 40) / 6 ≈
        // 43.33, so height limits the edge to 43.33.
        return minOf(widthLimited, heightLimited)
    }

    fun monthStart(date: LocalDate): LocalDate = date.withDayOfMonth(1)

    /**
     * Normalises to day 1 before shifting, so month arithmetic never clamps a day such as the
     * 31st.
     */
    fun previousMonth(month: LocalDate): LocalDate = monthStart(month).minusMonths(1)

    fun nextMonth(month: LocalDate): LocalDate = monthStart(month).plusMonths(1)

    /** Number of rows the grid needs for [month] (4 to 6). */
    fun rowCountFor(month: LocalDate): Int {
        val first = monthStart(month)
        // DayOfWeek.value runs Monday = 1 to Sunday = 7; % 7 turns Sunday into 0 blanks, which
        // matches the Sunday-first columns.
        val leadingBlanks = first.dayOfWeek.value % 7
        val total = leadingBlanks + first.lengthOfMonth()
        // Ceiling division by 7. Example: a 31-day month starting Saturday gives 6 + 31 = 37 and
        // (37 + 6) / 7 = 6 rows; a 28-day February starting Sunday gives (28 + 6) / 7 = 4.
        return (total + 6) / 7
    }

    /**
     * Flat cell array for [month]'s grid. `null` = empty cell;
     * otherwise the day's `LocalDate`. `.size` tracks [rowCountFor] * 7.
     */
    fun cells(month: LocalDate): List<LocalDate?> {
        val first = monthStart(month)
        val leadingBlanks = first.dayOfWeek.value % 7
        val daysInMonth = first.lengthOfMonth()
        val rowCount = rowCountFor(first)
        // Produces exactly rowCount * 7 entries so the grid can index cells[row * 7 + col] without
        // bounds checks.
        return (0 until rowCount * 7).map { index ->
            val day = index - leadingBlanks + 1
            // Index i maps to day i - leadingBlanks + 1. With 3 leading blanks, index 3 is day 1
            // and indexes 0 to 2 plus the tail past daysInMonth are null.
            if (day in 1..daysInMonth) first.plusDays((index - leadingBlanks).toLong()) else null
        }
    }

    /** True when [date] lies after [today]. */
    fun isFuture(date: LocalDate, today: LocalDate): Boolean = date.isAfter(today)

    /** Two dates in the same Gregorian month. */
    fun isSameMonth(lhs: LocalDate, rhs: LocalDate): Boolean =
        lhs.year == rhs.year && lhs.monthValue == rhs.monthValue

    /** "年" suffix for the big header: `"2026年"`. */
    fun yearText(month: LocalDate): String = "${month.year}年"

    /**
     * Takes a bare month number so the header's AnimatedContent can animate on the Int alone.
     */
    fun monthText(monthValue: Int): String = "${monthValue}月"

    /**
     * Monday (1) maps to index 0 and Sunday (7) to index 6.
     */
    fun weekdayName(date: LocalDate): String = weekdayNames[date.dayOfWeek.value - 1]

    /** `"4月 25日 · 星期五"`. */
    fun dayLabel(date: LocalDate): String =
        "${date.monthValue}月 ${date.dayOfMonth}日 · ${weekdayName(date)}"

    /** `"2026年4月25日星期五"`. */
    fun accessibilityLabel(date: LocalDate): String =
        "${date.year}年${date.monthValue}月${date.dayOfMonth}日${weekdayName(date)}"

    /** Row height in standard dp. */
    fun rowHeightDp(rowCount: Int): Float =
        (GRID_HEIGHT_DP - GRID_SPACING_DP * (rowCount - 1)) / rowCount

    /**
     * Resolved once when the object is first used; nothing in this file reads it.
     */
    val CHINA_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
}

/**
 * 月历标题行：上个月 / 年月 / 下个月
 * @param canGoPrevious 是否可点击「上个月」。
 * @param canGoNext 是否可点击「下个月」。
 * @param onPreviousMonth 点击 ‹ 回调。
 * @param onNextMonth 点击 › 回调。
 */
@Composable
fun MonthCalendarHeader(
    month: LocalDate,
    canGoPrevious: Boolean,
    canGoNext: Boolean,
    onPreviousMonth: () -> Unit,
    onNextMonth: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The two weighted Spacers take equal shares of the leftover width, which centres the year and
    // month between the arrows.
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = Spacing.sm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled arrows stay in the layout, so the title never shifts when navigation is
        // blocked.
        MonthArrowButton(
            contentDescription = "\u4e0a\u4e2a\u6708",
            enabled = canGoPrevious,
            iconRes = R.drawable.ic_fluent_chevron_left,
            onClick = onPreviousMonth,
        )
        // 左侧按钮 + 弹性 + 年月文字 + 弹性 + 右侧按钮
        Spacer(Modifier.weight(1f))
        // 年份在前、月份数字在后，月份切换时淡入淡出
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The year sits outside AnimatedContent, so it changes without a fade.
            Text(
                text = MonthCalendar.yearText(month),
                style = OraTypography.navTitle,
                color = OraColors.textPrimary,
            )
            // Keyed on monthValue only: a change of month number fades over 200ms, while the same
            // month number in another year does not trigger the fade.
            AnimatedContent(
                targetState = month.monthValue,
                transitionSpec = { fadeIn(tween(200)) togetherWith fadeOut(tween(200)) },
                label = "calMonth",
            ) { monthNum ->
                Text(
                    text = MonthCalendar.monthText(monthNum),
                    style = OraTypography.navTitle,
                    color = OraColors.textPrimary,
                )
            }
        }
        Spacer(Modifier.weight(1f))
        MonthArrowButton(
            contentDescription = "\u4e0b\u4e2a\u6708",
            enabled = canGoNext,
            iconRes = R.drawable.ic_fluent_chevron_right,
            onClick = onNextMonth,
        )
    }
}

/**
 * 月历图标按钮：以 [Modifier.clickable] + 中心对齐模拟 [IconButton]，便于关闭 [interactionSource] 水波纹。
 */
@Composable
private fun MonthArrowButton(
    contentDescription: String,
    enabled: Boolean,
    iconRes: Int,
    onClick: () -> Unit,
) {
    // remember keeps one interaction source for the button's lifetime, which clickable needs
    // across recompositions.
    val interaction = remember { MutableInteractionSource() }
    // 32dp touch box; when disabled it dims to 35% alpha and clickable ignores taps, so onClick is
    // not called.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .size(32.dp)
            .alpha(if (enabled) 1f else 0.35f)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = enabled,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false) {
                // The label sits on the clickable Box, and the Icon passes null so screen readers
                // announce the button once.
                this.contentDescription = contentDescription
            },
    ) {
        // 20dp 箭头置于 32dp 点击热区中央
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            tint = OraColors.textTertiary,
            modifier = Modifier.size(20.dp),
        )
    }
}

/**
 * 星期标题行（`weight(1f)` 等分宽度，与网格对齐）。
 * @param modifier 布局修饰符。
 */
@Composable
fun MonthCalendarWeekdayHeader(
    modifier: Modifier = Modifier,
) {
    // Uses the same 8dp spacing and weight(1f) per label as the grid rows, so each label sits over
    // its day column.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        MonthCalendar.weekdayLabels.forEach { label ->
            Text(
                text = label,
                style = OraTypography.calMonth,
                color = OraColors.textTertiary,
                textAlign = TextAlign.Center,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * 月份日期网格，日期格按主题语义着色（选中高亮、今日淡背景、有回顾情绪点、未来日禁用）
 * @param month 当前展示月份。
 * @param selectedDate 当前选中的日期（可为 null）。
 * @param records 回顾列表（用于为对应日渲染情绪点）。
 * @param today 今天，用于今日高亮与判断未来日。
 * @param onSelectDate 点击日期回调。
 */
@Composable
fun MonthCalendarGrid(
    month: LocalDate,
    selectedDate: LocalDate?,
    records: List<HistoryRecord>,
    today: LocalDate,
    onSelectDate: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
    /** 用于计算正方形格边的可用高度；格边非正时用 [MonthCalendar.rowHeightDp] 兜底。 */
    gridHeightDp: Float = MonthCalendar.GRID_HEIGHT_DP,
) {
    // 按日期建索引，供各日期格查找对应回顾
    val recordsByDate = remember(records) { records.associateBy { it.date } }
    // 月份格子列表；null 格渲染为空白占位
    val cells = remember(month) { MonthCalendar.cells(month) }
    // 行数 = 格数 / 7
    val weekRowCount = cells.size / 7

    // BoxWithConstraints supplies maxWidth, the width input to cellEdgeDp; the height comes from
    // gridHeightDp, not from constraints.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // 可用高度取 [gridHeightDp]
        val avail = gridHeightDp
        // 先计算正方形格边；格边非正时退回 [MonthCalendar.rowHeightDp]
        val squareEdge = MonthCalendar.cellEdgeDp(weekRowCount, maxWidth.value, avail)
        // cellEdgeDp returns 0 for zero rows or unmeasured sizes; then the row height comes from
        // the fixed 300dp budget, for example (300 - 32) / 5 = 53.6dp for 5 rows.
        val cellHeight = if (squareEdge > 0f) squareEdge.dp else MonthCalendar.rowHeightDp(weekRowCount).dp
        // 行间距与单列间距统一 8dp
        val gap = 8.dp
        // 总高 = cellHeight × 行数 + gap × (行数-1)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(cellHeight * weekRowCount + gap * (weekRowCount - 1)),
            verticalArrangement = Arrangement.spacedBy(gap),
            horizontalAlignment = Alignment.Start,
        ) {
            // Example: six 43.33dp rows plus five 8dp gaps fill 300dp, which matches the explicit
            // Column height.
            for (row in 0 until weekRowCount) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(gap),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (col in 0 until 7) {
                        // Row-major index into the list from MonthCalendar.cells; column 0 is
                        // Sunday.
                        val date = cells[row * 7 + col]
                        if (date == null) {
                            // Blank cells keep the same weight and height as day cells, so days
                            // stay in their weekday columns.
                            Spacer(Modifier.weight(1f).height(cellHeight))
                        } else {
                            // Equality checks against selectedDate and today work because
                            // LocalDate compares by value; a null selectedDate matches no cell.
                            MonthCalendarDayCell(
                                date = date,
                                isSelected = date == selectedDate,
                                isToday = date == today,
                                isFuture = MonthCalendar.isFuture(date, today),
                                record = recordsByDate[date],
                                cellHeight = cellHeight,
                                onClick = onSelectDate,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * 月历单个日期格
 * @param date 当前日期格对应的日历日。
 * @param isSelected 是否为选中日期。
 * @param isToday 是否 = `today`（用于背景高亮与加粗）。
 * @param isFuture 是否为未来日期（禁用点击 + 0.4 alpha）。
 * @param record 当天对应回顾（无为 null），决定情绪点色。
 * @param cellHeight 格子高度。
 * @param onClick 点击回调；未来日不触发。
 */
@Composable
private fun MonthCalendarDayCell(
    date: LocalDate,
    isSelected: Boolean,
    isToday: Boolean,
    isFuture: Boolean,
    record: HistoryRecord?,
    cellHeight: Dp,
    onClick: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    // 圆角：取格高一半，封顶 [Radius.lg]
    val shape = RoundedCornerShape(minOf(cellHeight / 2, Radius.lg))
    // Selection wins over today: a selected today gets the full background, not the half-alpha
    // one.
    val background = when {
        isSelected -> OraColors.backgroundSecondary
        isToday -> OraColors.backgroundSecondary.copy(alpha = 0.5f)  // 今日淡淡底色，选中时被覆盖
        else -> androidx.compose.ui.graphics.Color.Transparent
    }
    // 情绪点色：有回顾 → Mood 色（无法识别时用 textTertiary）；无 → 完全透明
    val dotColor = when {
        // A transparent dot still takes its 10dp slot, so cells with and without records keep the
        // same layout.
        record == null -> androidx.compose.ui.graphics.Color.Transparent
        else -> Mood.fromKey(record.mood)?.color ?: OraColors.textTertiary
    }
    val interaction = remember { MutableInteractionSource() }
    // Keyed on onClick and date so a stable lambda is reused until either changes.
    val onClickCell = remember(onClick, date) { { onClick(date) } }
    val a11yLabel = remember(date) { MonthCalendar.accessibilityLabel(date) }
    // Order matters: alpha dims the whole cell, clip trims the background and the tap area to the
    // rounded shape, and clickable is disabled for future dates so onClick never fires for them.
    Box(
        modifier = modifier
            .height(cellHeight)
            .alpha(if (isFuture) 0.4f else 1f)
            .clip(shape)
            .background(background)
            .clickable(
                interactionSource = interaction,
                indication = null,
                enabled = !isFuture,
                onClick = onClickCell,
            )
            .semantics(mergeDescendants = true) {
                // mergeDescendants folds the day number into this node, so screen readers read
                // only the full date label.
                contentDescription = a11yLabel
            },
        contentAlignment = Alignment.Center,
    ) {
        // The day number and the dot stack vertically with Spacing.xs between them, centred in the
        // cell.
        Column(
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 当日用 SemiBold 强调；其余用 Normal
            Text(
                text = date.dayOfMonth.toString(),
                style = OraTypography.calDay,
                color = if (isToday) OraColors.textPrimary else OraColors.textSecondary,
                fontWeight = if (isToday) FontWeight.SemiBold else FontWeight.Normal,
            )
            // 情绪点：10dp 实心圆；透明态仅作占位保持格子垂直几何一致
            Box(modifier = Modifier.size(10.dp).background(dotColor, CircleShape))
        }
    }
}
