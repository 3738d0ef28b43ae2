/*
 * Draws a tappable preview of one widget card, sized for a home slot family at a given scale. The
 * slot size, the appearance built from config, family and selected mood, and the payload together
 * form a card request. A cached bitmap is used if one exists; otherwise it is rendered inside a
 * launched effect. The card sits inside an arbitrated press button that calls onTap, and it shows
 * either the bitmap or a failure message.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalnerel.quoteofday.card.CardAppearanceFactory
import com.dalnerel.quoteofday.card.CardBitmapProvider
import com.dalnerel.quoteofday.card.CardRequest
import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.designsystem.WidgetSlot
import com.dalnerel.quoteofday.interaction.GestureArbiter
import com.dalnerel.quoteofday.widget.WidgetDataStore

/**
 * 单个样式预览卡片：按槽位渲染尺寸绘制卡片位图，点击卡片触发 [onTap]。
 *
 * 渲染策略说明：
 *  - [render] 随 request 重建，保存当前 request 的渲染结果（可能为失败结果）。
 *  - [shown] 跨 request 保留，渲染完成前仍显示上一张结果。
 */
@Composable
fun PreviewSlotCard(
    family: HomeFamily,
    config: WidgetDataStore.Config,
    payload: WidgetDataStore.DayPayload,
    scale: Float,
    arbiter: GestureArbiter,
    onTap: () -> Unit,
) {
    val context = LocalContext.current
    // The scale feeds the render size, so a scale change yields a different request and a fresh
    // render.
    val size = WidgetSlot.renderSize(family, scale)
    val widthDp = size.widthDp
    val heightDp = size.heightDp
    val appearance = CardAppearanceFactory.create(config, family, config.selectedMood)
    // The request keys both remember and LaunchedEffect, so whenever it compares unequal to the
    // previous one, render resets and the effect restarts.
    val request = CardRequest(appearance, payload, widthDp, heightDp)
    // This is keyed on nothing, so the cache lookup runs only on first composition.
    var shown by remember { mutableStateOf(CardBitmapProvider.cached(request)) }
    var render by remember(request) { mutableStateOf(CardBitmapProvider.cached(request)) }
    LaunchedEffect(request) {
        // A cache hit skips the render call entirely.
        if (render == null) {
            render = CardBitmapProvider.render(context, request)
        }
        // Assigned only after rendering finishes, which keeps the previous card visible meanwhile.
        shown = render
    }
    // Covers a first composition where only the request-keyed lookup produced a result.
    if (shown == null) {
        shown = render
    }

    ArbitratedPressButton(
        arbiter = arbiter,
        onClick = onTap,
    ) { _ ->
        val result = render ?: shown
        Box(
            modifier = Modifier.size(widthDp.dp, heightDp.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A non-null result can still lack a bitmap, as on failure.
            val bitmap = result?.bitmap
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    // The card is drawn as a bitmap; its quote is what it says to a reader.
                    contentDescription = payload.quote.text,
                    modifier = Modifier.size(widthDp.dp, heightDp.dp),
                    // 禁用插值，保留硬边像素
                    filterQuality = FilterQuality.None,
                )
            } else {
                // 失败时不回退显示旧 bitmap，避免把未解析占位符的旧内容当成当前结果。
                if (result?.isFailure == true) {
                    // When there is no bitmap and no failure, the box stays blank at full slot
                    // size.
                    Text(
                        text = "解析失败，请调整组件尺寸。",
                        color = OraColors.textSecondary,
                        fontSize = 14.sp,
                    )
                }
            }
        }
    }
}
