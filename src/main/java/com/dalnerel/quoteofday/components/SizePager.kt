package com.dalnerel.quoteofday.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.designsystem.WidgetSlot

/** Pager en crudo. Cada página muestra el contenido de su familia con la escala de su
 *  canvas. [themeDragDp] baja la lámina solo en la página asentada. */
@Composable
fun SizePager(
    state: PagerState,
    userScrollEnabled: Boolean,
    pageWidthDp: Float,
    layerHeightDp: Float,
    previewScale: Float,
    themeDragDp: Float,
    content: @Composable (family: HomeFamily, scale: Float) -> Unit,
) {
    // The density is read here because the graphicsLayer block below is not composable and cannot
    // read LocalDensity itself.
    val density = LocalDensity.current
    @OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
    HorizontalPager(
        state = state,
        modifier = Modifier.fillMaxSize(),
        userScrollEnabled = userScrollEnabled,
    ) { page ->
        val family = WidgetSlot.families[page]
        // The scale is computed per page from that page's family canvas, so each page in view can
        // scale differently while swiping.
        val s = WidgetSlot.displayScale(
            WidgetSlot.canvas(family), pageWidthDp, layerHeightDp, previewScale,
        )
        // The content stays centered in the page, so scaling it leaves equal margins on each side.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxSize()
                .graphicsLayer {
                    // La arrastrada baja la lámina: solo en la página asentada.
                    translationY = if (page == state.currentPage)
                        // Only state.currentPage is moved, so pages next to it stay in place
                        // during the drag. A themeDragDp of 0 moves nothing.
                        with(density) { themeDragDp.dp.toPx() } else 0f
                },
            contentAlignment = Alignment.Center,
        ) { content(family, s) }
    }
}
