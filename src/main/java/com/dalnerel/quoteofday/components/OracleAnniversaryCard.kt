/*
 * Renders a card for naming a date and picking its month and day, keeping no state of its own. The
 * title field and both wheels only report edits through onTitleChange and onDateChange, and the
 * shown values come back in as title and date on the next composition. Each wheel callback builds
 * a whole new LocalDate, clamping the day and switching the year when needed so that the date is
 * valid.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.designsystem.Radius
import java.time.LocalDate
import java.time.YearMonth

private val CardBorderColor = oracleBorderColor
private val WheelHairlineColor = Color(0xFFD8D6CE)

@Composable
fun OracleAnniversaryCard(
    title: String,
    onTitleChange: (String) -> Unit,
    date: LocalDate,
    onDateChange: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    val focusManager = LocalFocusManager.current
    val shape = RoundedCornerShape(Radius.lg)
    val wheelItemHeight = 36.dp
    // Three rows tall. The hairlines below sit half a row above and below the centre, so they
    // frame the middle row.
    val wheelHeight = wheelItemHeight * 3

    val month = date.monthValue
    // Month lengths come from 2024, a leap year, so February lists 29 days whatever date.year is.
    // For example, February 2023 still gets 29 wheel items.
    val daysInMonth = YearMonth.of(2024, month).lengthOfMonth()
    // Clamps the day into 1..daysInMonth so the day wheel's selectedIndex and the month callback
    // start from an in-range value.
    val day = date.dayOfMonth.coerceIn(1, daysInMonth)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(OraColors.backgroundSecondary)
            .border(0.75.dp, CardBorderColor, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 日子名字
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The placeholder is drawn before the field in the same centred Box, so it sits under
            // the field's text. It disappears as soon as the title has any character.
            if (title.isEmpty()) {
                Text(
                    text = "给日子一个名字（如：生日、相识）",
                    modifier = Modifier.fillMaxWidth(),
                    style = androidx.compose.ui.text.TextStyle(
                        color = OraColors.textTertiary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Normal,
                        textAlign = TextAlign.Center,
                    ),
                )
            }

            // Single-line input. The Done IME action clears focus and leaves the title unchanged.
            BasicTextField(
                value = title,
                onValueChange = onTitleChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = androidx.compose.ui.text.TextStyle(
                    color = OraColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                ),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                singleLine = true,
                cursorBrush = SolidColor(OraColors.textPrimary),
            )
        }

        // Divider. Padding comes before height, so the slot is 14.5dp tall (10 + 0.5 + 4), and the
        // background paints only the 0.5dp line between the paddings.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp, bottom = 4.dp)
                .height(0.5.dp)
                .background(CardBorderColor),
        )

        // 2列滚轮：月 / 日
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(wheelHeight)
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The wheel box is 108dp tall with centred content. Offsets of -18dp and +18dp put the
            // two hairlines on the edges of the middle 36dp row. The Row is drawn after them, so
            // it sits on top.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .offset(y = -wheelItemHeight / 2)
                    .background(WheelHairlineColor),
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(0.5.dp)
                    .offset(y = wheelItemHeight / 2)
                    .background(WheelHairlineColor),
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Index 0..11 maps to months 1..12. The current day is kept where the new month
                // allows and clamped otherwise. From 31 January 2023, index 3 gives 30 April 2023.
                // Index 1 clamps 31 to 29, and because 29 February needs a leap year, the year
                // switches to 2024. Every other result keeps date.year.
                OracleWheelColumn(
                    itemsCount = 12,
                    selectedIndex = (month - 1).coerceIn(0, 11),
                    onSelectedIndexChanged = { idx ->
                        val nextMonth = idx + 1
                        val nextDays = YearMonth.of(2024, nextMonth).lengthOfMonth()
                        val nextDay = day.coerceIn(1, nextDays)
                        // Feb 29 needs a leap year to be a valid date
                        val year = if (nextMonth != 2 || nextDay != 29) date.year else 2024
                        onDateChange(LocalDate.of(year, nextMonth, nextDay))
                    },
                    labelForIndex = { idx -> "${idx + 1}月" },
                    modifier = Modifier.weight(1f),
                    itemHeight = wheelItemHeight,
                )
                Spacer(Modifier.width(16.dp))
                // The item count follows the current month, so this wheel gets a new itemsCount
                // when the month changes. Picking 29 while the month is February forces year 2024,
                // as in the month wheel; other days keep date.year.
                OracleWheelColumn(
                    itemsCount = daysInMonth,
                    selectedIndex = (day - 1).coerceIn(0, daysInMonth - 1),
                    onSelectedIndexChanged = { idx ->
                        val nextDay = (idx + 1).coerceIn(1, daysInMonth)
                        val year = if (month == 2 && nextDay == 29) 2024 else date.year
                        onDateChange(LocalDate.of(year, month, nextDay))
                    },
                    labelForIndex = { idx -> "${idx + 1}日" },
                    modifier = Modifier.weight(1f),
                    itemHeight = wheelItemHeight,
                )
            }
        }
    }
}
