/*
 * Draws a fixed-height rounded chip inside ArbitratedPressButton, which handles clicks through the
 * shared GestureArbiter and passes in whether the chip is pressed. Fill and border follow
 * selection and press state. The label slot receives a color from selection and plus state, and an
 * optional content description is set on the inner box.
 */
package com.dalnerel.quoteofday.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

import com.dalnerel.quoteofday.designsystem.HomeMetrics
import com.dalnerel.quoteofday.designsystem.OraColors
import com.dalnerel.quoteofday.designsystem.Radius
import com.dalnerel.quoteofday.interaction.GestureArbiter

/**
 * EN: Shared arbitrated chip.
 * ZH: 共享的仲裁式芯片。
 */
@Composable
fun ConfigChip(
    arbiter: GestureArbiter,
    isSelected: Boolean,
    isPlusActive: Boolean,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    onClick: () -> Unit,
    label: @Composable (contentColor: Color) -> Unit,
) {
    val shape = RoundedCornerShape(Radius.md)
    ArbitratedPressButton(
        arbiter = arbiter,
        modifier = modifier.height(HomeMetrics.chipHeight),
        onClick = onClick,
    ) { pressed ->
        val chipBackground = when {
            isSelected -> OraColors.backgroundSecondary
            // Selected is checked first, so a pressed selected chip keeps its full fill; only
            // unselected chips show the 55% alpha press tint.
            pressed -> OraColors.backgroundSecondary.copy(alpha = 0.55f)
            else -> Color.Transparent
        }
        // Clipping before background rounds the fill; padding comes last so it only insets the
        // label, not the fill or border.
        val chipModifier = Modifier
            .fillMaxSize()
            .clip(shape)
            .background(chipBackground)
            .then(
                if (isSelected) {
                    Modifier
                } else {
                    // Unselected chips get a border in the same shape so the outline follows the
                    // clipped corners.
                    Modifier.border(HomeMetrics.chipBorderWidth, OraColors.borderTertiary, shape)
                },
            )
            .padding(horizontal = HomeMetrics.chipHorizontalPadding)
        Box(
            modifier = chipModifier.then(
                if (contentDescription != null) {
                    // Semantics are added only when a description is given; otherwise the plain
                    // Modifier leaves the box without one.
                    Modifier.semantics {
                        this.contentDescription = contentDescription
                    }
                } else {
                    Modifier
                },
            ),
            contentAlignment = Alignment.Center,
        ) {
            label(chipContentColor(isSelected, isPlusActive))
        }
    }
}

/**
 * EN: Label color for the chip's selection and plus state.
 * ZH: 根据选中与 Plus 状态决定的标签颜色。
 */
@Composable
private fun chipContentColor(isSelected: Boolean, isPlusActive: Boolean): Color =
    when {
        // Plus and selected gives primary; plus alone or selected alone gives secondary, so an
        // unselected plus chip matches a selected plain one; neither gives tertiary.
        isPlusActive && isSelected -> OraColors.textPrimary
        isPlusActive -> OraColors.textSecondary
        isSelected -> OraColors.textSecondary
        else -> OraColors.textTertiary
    }
