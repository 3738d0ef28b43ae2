/*
 * Draws a 24-hour time picker: an hour wheel and a minute wheel with a colon between them, in a
 * box three rows high where two hairlines frame the middle row. The caller owns the time, passing
 * hour and minute in and receiving every change through onTimeChange. Each wheel reports only its
 * own index, and its handler pairs that index with the other wheel's current value. The caller
 * must pass the new values back for the wheels to show them.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnerel.quoteofday.designsystem.OraColors

/** 分隔线颜色 */
private val WheelHairlineColor = Color(0xFFD8D6CE)

/**
 * 小时列 + 冒号 + 分钟列；
 * 上下分隔线完整贯穿三列。
 */
@Composable
fun OracleTimePicker(
    hour: Int,
    minute: Int,
    onTimeChange: (hour: Int, minute: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Three rows of 36.dp give a height of 108.dp, so the selected middle row has one neighbour
    // above it and one below.
    val itemHeight = 36.dp
    val pickerHeight = itemHeight * 3

    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(pickerHeight)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The Box centres its children, so an offset of -18.dp puts this line on the top edge of
        // the middle row. The next line sits at +18.dp on its bottom edge.
        Box(
            Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .offset(y = (-itemHeight) / 2)
                .background(WheelHairlineColor),
        )
        Box(
            Modifier
                .fillMaxWidth()
                .height(0.5.dp)
                .offset(y = itemHeight / 2)
                .background(WheelHairlineColor),
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // This is keyed on minute so that a changed minute rebuilds the lambda. At 08:30,
            // scrolling the hours to 9 then reports (9, 30), not an older minute.
            val onHourChange = remember(minute, onTimeChange) {
                { h: Int -> onTimeChange(h, minute) }
            }
            OracleWheelColumn(
                itemsCount = 24,
                selectedIndex = hour.coerceIn(0, 23),
                onSelectedIndexChanged = onHourChange,
                labelForIndex = { "%02d".format(it) },
                modifier = Modifier.weight(1f),
                itemHeight = itemHeight,
            )
            // The colon has a fixed width of 24.dp, and the two weighted wheels split the rest of
            // the row equally.
            Text(
                text = "：",
                modifier = Modifier.width(24.dp),
                style = TextStyle(
                    color = OraColors.textSecondary,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Normal,
                    fontFamily = FontFamily.Serif,
                    textAlign = TextAlign.Center,
                ),
            )
            // Like the hour handler, this is rebuilt when hour changes, so a new minute is sent
            // with the hour now shown.
            val onMinuteChange = remember(hour, onTimeChange) {
                { m: Int -> onTimeChange(hour, m) }
            }
            OracleWheelColumn(
                itemsCount = 60,
                selectedIndex = minute.coerceIn(0, 59),
                onSelectedIndexChanged = onMinuteChange,
                labelForIndex = { "%02d".format(it) },
                modifier = Modifier.weight(1f),
                itemHeight = itemHeight,
            )
        }
    }
}
