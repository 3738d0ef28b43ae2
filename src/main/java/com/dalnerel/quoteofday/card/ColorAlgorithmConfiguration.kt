/*
 * Bundles every tunable number for picking card colours into one immutable value. Callers can
 * override single fields with copy() and leave the rest at their defaults.
 */
package com.dalnerel.quoteofday.card

/** 卡片色彩选择算法的显式参数契约。 */
data class ColorAlgorithmConfiguration(
    val quoteStrategy: QuoteStrategy = QuoteStrategy.COLORFUL,
    val hueStep: Int = 15,
    val minimumLightness: Double = 0.10,
    val maximumLightness: Double = 0.975,
    val lightnessStep: Double = 0.05,
    val chromaLevels: List<Double> = listOf(0.06, 0.12, 0.20),
    val colorfulThreshold: Double = 0.045,
    val targetChroma: Double = 0.14,
    val chromaTolerance: Double = 0.12,
    val separationWeight: Double = 1.0,
    val chromaWeight: Double = 0.8,
    val minimumContrast: Double = 4.5,
    val maximumFailingFraction: Double = 0.05,
    val percentile: Double = 0.05,
    val fallbackMinimumMedianContrast: Double = 3.0,
) {
    /** 正文颜色的选择策略。 */
    enum class QuoteStrategy {
        /**
         * Used when no quoteStrategy argument is passed.
         */
        COLORFUL,

        CONTRAST,
    }

    companion object {
        /**
         * A shared all-default instance. Data-class equality makes it equal to any freshly built
         * ColorAlgorithmConfiguration().
         */
        val defaults: ColorAlgorithmConfiguration = ColorAlgorithmConfiguration()
    }
}
