/*
 * Maps drag distance to reveal progress, damping overshoot past 0 or 1 with a rubber band, then on
 * release bounces overshoot back to the nearer edge or snaps in-range progress to a page.
 */
package com.dalnerel.quoteofday.components

import com.dalnerel.quoteofday.interaction.MotionPreset
import com.dalnerel.quoteofday.interaction.MotionSettle
import com.dalnerel.quoteofday.interaction.RubberBand
import com.dalnerel.quoteofday.interaction.SnapMotion

/**
 * 首页揭幕（历史页 ↔ 首页）的运动学：越界橡皮筋 + 边界 bounce + 界内吸附，
 * 具体计算交给 `interaction/` 中的 [RubberBand] 与 [SnapMotion]。
 */
object RevealMotion {

    /** 越界程度换算进橡皮筋的归一化尺度（以 dp 计，按高度折算成进度）。 */
    private const val RUBBER_SCALE_DP = 200f

    /**
     * 累计位移 → 揭幕进度，范围 0..1（可逾越以形成越界橡皮筋）。
     */
    fun progress(start: Float, translationDp: Float, heightDp: Float): Float {
        if (heightDp <= 0f) return clampProgress(start)
        val raw = start + translationDp / heightDp
        // band is the rubber scale in progress units, 0.25 for an 800 dp height; overshoot is
        // passed as a positive amount, then mirrored below 0 or added above 1.
        val band = RUBBER_SCALE_DP / heightDp
        return when {
            raw < 0f -> -RubberBand.rubber(-raw, band)
            raw > 1f -> 1f + RubberBand.rubber(raw - 1f, band)
            else -> raw
        }
    }

    /**
     * 松手结算：进度越界 → bounce 回弹到边界（速度按 [BOUNCE_RETAIN] 衰减）；
     * 界内 → 交 [SnapMotion.decide] 在两档之间吸附。
     */
    fun settle(progress: Float, velocityDp: Float, heightDp: Float): MotionSettle {
        if (heightDp <= 0f) return MotionSettle(0f, 0f, MotionPreset.SNAP)
        return if (progress < 0f || progress > 1f) {
            MotionSettle(
                target = if (progress > 1f) 1f else 0f,
                velocity = velocityDp * BOUNCE_RETAIN / heightDp,
                preset = MotionPreset.BOUNCE,
            )
        } else {
            // SnapMotion works in dp, so progress is scaled up by the height and the returned
            // velocity scaled back down; the chosen index becomes the target progress directly.
            val decision = SnapMotion.decide(progress * heightDp, velocityDp, heightDp, 2)
            MotionSettle(decision.index.toFloat(), decision.velocity / heightDp, MotionPreset.SNAP)
        }
    }

    private const val BOUNCE_RETAIN = 0.2f

    fun clampProgress(value: Float): Float = value.coerceIn(0f, 1f)
}
