/*
 * Picks a text color for weighted background samples by scoring a cached bank of candidate colors
 * against per-group luminance histograms. solve first drops samples without a finite positive
 * weight. It then bins each group's luminance into 128 buckets and measures every candidate
 * against each group, keeping the worst group's figures. Candidates that meet the configured
 * contrast are ranked by the strategy's score. When none meet it, solve turns to candidates on the
 * far side of the weighted median luminance, or returns the caller's fallback. Banks are built
 * once per configuration and reused across calls.
 */
package com.dalnerel.quoteofday.card

import java.util.Collections
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Selects a text color with enough contrast against sampled background colors.
 */
object AdaptiveTextColor {
    /** Relative luminance of the reference dark and light inks. */
    const val DARK_INK_LUMINANCE: Double = 0.02
    const val LIGHT_INK_LUMINANCE: Double = 0.93

    /** Share of the best median contrast a fallback candidate must reach. */
    private const val NEAR_POLE_RATIO: Double = 0.95

    /**
     * Weight scales a sample's share of its bin and of the median; samples sharing a group form
     * one region, measured on its own.
     */
    data class Sample(val background: Rgb, val weight: Double, val group: Int = 0)

    data class Metrics(
        /** Lowest contrast over all bins. */
        val minimumContrast: Double,
        /** Weighted fraction of samples below the configured minimum contrast. */
        val failingFraction: Double,
        /** Contrast at the configured low percentile of the samples. */
        val lowPercentileContrast: Double,
    ) {
        /**
         * Uses fixed thresholds of 4.5 and 5 percent, independent of the configuration that the
         * private passes checks against.
         */
        val passes: Boolean
            get() = lowPercentileContrast >= 4.5 &&
                failingFraction <= 0.05
    }

    sealed interface Assessment {
        data object NoSamples : Assessment
        data class MeetsNominalContrast(val metrics: Metrics) : Assessment
        data class NeedsSupport(val metrics: Metrics) : Assessment
        /** Assessment whose metrics may be absent. */
        data class IntrinsicColorsNotEvaluated(val metrics: Metrics?) : Assessment
    }

    data class Result(val color: Rgb, val assessment: Assessment)

    /**
     * Every color gets weight 1.0 and group 0, so all of them are measured as one region.
     */
    fun samples(colors: List<Rgb>): List<Sample> = colors.map { Sample(it, 1.0) }

    /**
     * id is the position in the bank and breaks ties in preferred, so earlier entries win.
     */
    private data class Candidate(val color: Rgb, val lab: PerceptualColor, val luminance: Double, val id: Int)

    private data class Evaluation(
        val candidate: Candidate,
        val metrics: Metrics,
        val score: Double,
    )

    /**
     * WCAG contrast ratio between two relative luminances.
     */
    fun contrastOf(a: Double, b: Double): Double =
        (maxOf(a, b) + .05) / (minOf(a, b) + .05)

    /**
     * Whether light ink contrasts at least as well as dark ink against [medianLuminance].
     */
    fun prefersLightText(medianLuminance: Double): Boolean =
        contrastOf(medianLuminance, LIGHT_INK_LUMINANCE) >= contrastOf(medianLuminance, DARK_INK_LUMINANCE)

    /**
     * Choose text color for the supplied local background samples.
     *
     * If [fixed] is supplied, only its contrast is assessed and the color is
     * returned unchanged.
     */
    fun solve(
        samples: List<Sample>,
        fallback: Rgb,
        fixed: Rgb? = null,
        configuration: ColorAlgorithmConfiguration = ColorAlgorithmConfiguration.defaults,
        medianLuminance: Double? = null,
    ): Result {
        /**
         * Zero, negative, NaN or infinite weights are dropped here, so they affect neither the
         * histograms nor the color summary.
         */
        val active = samples.filter { it.weight.isFinite() && it.weight > 0.0 }
        /**
         * With nothing to measure, fixed takes precedence over fallback and no metrics are
         * produced.
         */
        if (active.isEmpty()) return Result(fixed ?: fallback, Assessment.NoSamples)

        /**
         * Groups are sorted by key so regions come out in a stable order; each becomes its own
         * histogram.
         */
        val regions = active.groupBy { it.group }.toSortedMap().values.map(::luminanceHistogram)
        fixed?.let {
            val metrics = measureGroups(it.relativeLuminance, regions, configuration)
            return result(it, metrics, configuration)
        }

        val generated = bankCached(configuration)
        /**
         * The fallback is quantized and appended with the next id, so it competes like any
         * candidate but loses every tie; it is deduplicated only against itself, so it may repeat
         * a bank color.
         */
        val bank = generated + candidates(listOf(fallback), startingAt = generated.size)
        /**
         * Weighted mean of the sample RGB values; candidates score by their distance from its a
         * and b coordinates.
         */
        val targetColor = colorSummary(active)

        val evaluations = bank.map { candidate ->
            val metrics = measureGroups(candidate.luminance, regions, configuration)
            // Only the a/b plane counts, so lightness adds nothing to separation.
            val colorDistance = hypot(
                candidate.lab.a - targetColor.a,
                candidate.lab.b - targetColor.b,
            )
            // Gaussian closeness to targetChroma: a candidate exactly at the target scores 1.0,
            // one chromaTolerance away scores exp(-1), about 0.37.
            val chromaFit = exp(-(((candidate.lab.chroma - configuration.targetChroma) /
                configuration.chromaTolerance).let { it * it }))
            val score = if (configuration.quoteStrategy == ColorAlgorithmConfiguration.QuoteStrategy.CONTRAST) {
                metrics.lowPercentileContrast
            } else {
                // Separation saturates at distance 0.25; a distance of 0.1 contributes 0.4 times
                // separationWeight.
                configuration.separationWeight * minOf(colorDistance / .25, 1.0) +
                    configuration.chromaWeight * chromaFit
            }
            Evaluation(candidate, metrics, score)
        }

        val passing = evaluations.filter { passes(it.metrics, configuration) }
        if (passing.isNotEmpty()) {
            // Under COLORFUL, passing candidates at or above colorfulThreshold are preferred; if
            // none reach it, all passing candidates stay eligible.
            val strategyPool = if (configuration.quoteStrategy == ColorAlgorithmConfiguration.QuoteStrategy.COLORFUL) {
                passing.filter { it.candidate.lab.chroma >= configuration.colorfulThreshold }
            } else emptyList()
            val best = (strategyPool.ifEmpty { passing }).sortedWith(::preferred).first()
            return result(best.candidate.color, best.metrics, configuration)
        }

        /**
         * No candidate passes, so the search turns to raw contrast against the median background
         * luminance, which a caller may supply instead.
         */
        val threshold = medianLuminance ?: weightedMedianLuminance(active)
        /**
         * Ties favor light ink; for a median of 0.18, light gives 0.98 / 0.23 ≈ 4.26 against
         * dark's 0.23 / 0.07 ≈ 3.29, so light text is chosen.
         */
        val lightText = prefersLightText(threshold)
        /**
         * Keeps candidates strictly beyond the median on the chosen side: brighter for light text,
         * darker for dark text.
         */
        val lighter = evaluations.filter {
            if (lightText) it.candidate.luminance > threshold else it.candidate.luminance < threshold
        }
        /**
         * This is the last bank entry, the fallback itself, which is returned below.
         */
        val nearestMetrics = evaluations.last().metrics
        if (lighter.isEmpty()) return Result(fallback, Assessment.NeedsSupport(nearestMetrics))
        val maximumMedianContrast = lighter.maxOf { contrastOf(it.candidate.luminance, threshold) }
        /**
         * Even the strongest candidate on that side is too weak against the median, so the
         * fallback is returned as given.
         */
        if (maximumMedianContrast < configuration.fallbackMinimumMedianContrast) {
            return Result(fallback, Assessment.NeedsSupport(nearestMetrics))
        }
        /**
         * Candidates within 95 percent of the best median contrast count as near the pole; with a
         * best of 10.0 the cut is 9.5.
         */
        val nearPole = lighter.filter {
            contrastOf(it.candidate.luminance, threshold) >= NEAR_POLE_RATIO * maximumMedianContrast
        }
        val preferredPool = if (configuration.quoteStrategy == ColorAlgorithmConfiguration.QuoteStrategy.COLORFUL) {
            nearPole.filter { it.candidate.lab.chroma >= configuration.colorfulThreshold }.ifEmpty { nearPole }
        } else nearPole
        val contrastFallback = preferredPool.sortedWith(::preferred).first()
        return result(contrastFallback.candidate.color, contrastFallback.metrics, configuration)
    }

    private fun passes(metrics: Metrics, configuration: ColorAlgorithmConfiguration): Boolean =
        metrics.lowPercentileContrast >= configuration.minimumContrast &&
            metrics.failingFraction <= configuration.maximumFailingFraction

    /**
     * The assessment follows from the metrics alone, so a color picked in the fallback path can
     * still come back as NeedsSupport.
     */
    private fun result(color: Rgb, metrics: Metrics, configuration: ColorAlgorithmConfiguration): Result =
        Result(color, if (passes(metrics, configuration)) Assessment.MeetsNominalContrast(metrics)
            else Assessment.NeedsSupport(metrics))


    // The default bank is built lazily; banks for custom configurations are
    // built on first use and cached.
    private val defaultBank by lazy {
        buildBank(ColorAlgorithmConfiguration.defaults)
    }

    // Small access-ordered LRU of custom banks, synchronized for use from
    // several threads.
    private val customBanks = Collections.synchronizedMap(
        object : LinkedHashMap<ColorAlgorithmConfiguration, List<Candidate>>(4, 0.75f, true) {
            // Returning true once a fifth entry is inserted evicts the least recently accessed
            // bank, so at most four custom banks are held.
            override fun removeEldestEntry(
                eldest: MutableMap.MutableEntry<ColorAlgorithmConfiguration, List<Candidate>>,
            ): Boolean = size > 4
        },
    )

    private fun bankCached(configuration: ColorAlgorithmConfiguration): List<Candidate> =
        if (configuration == ColorAlgorithmConfiguration.defaults) defaultBank
        else customBanks.getOrPut(configuration) { buildBank(configuration) }

    private fun buildBank(configuration: ColorAlgorithmConfiguration): List<Candidate> {
        val oklchCandidates = buildList {
            // Black and white come first, so they get the lowest ids and win ties in preferred.
            add(Rgb(0.0, 0.0, 0.0))
            add(Rgb(1.0, 1.0, 1.0))
            var hue = 0.0
            while (hue < 360.0) {
                var lightness = configuration.minimumLightness
                // The small tolerance keeps maximumLightness reachable despite drift from repeated
                // addition; hueStep and lightnessStep must be positive for these loops to end.
                while (lightness <= configuration.maximumLightness + .0001) {
                    configuration.chromaLevels.forEach { chroma ->
                        add(PerceptualColor.mapped(lightness, chroma.toDouble(), hue))
                    }
                    lightness += configuration.lightnessStep
                }
                hue += configuration.hueStep
            }
        }
        return candidates(oklchCandidates)
    }


    /**
     * Colors that quantize to the same value collapse into the first one seen; ids count only kept
     * colors, offset by startingAt.
     */
    private fun candidates(colors: List<Rgb>, startingAt: Int = 0): List<Candidate> {
        val unique = LinkedHashSet<Rgb>()
        return colors.mapNotNull { color ->
            val quantized = Rgb(
                PerceptualColor.quantized(color.red),
                PerceptualColor.quantized(color.green),
                PerceptualColor.quantized(color.blue),
            )
            if (!unique.add(quantized)) return@mapNotNull null
            Candidate(quantized, PerceptualColor(quantized), quantized.relativeLuminance, startingAt + unique.size - 1)
        }
    }

    private data class Bin(val low: Double, val high: Double, val weight: Double)

    /**
     * Each bin keeps the actual lowest and highest luminance that fell into it plus summed weight,
     * so contrast can be taken at the bin's nearest real edge.
     */
    private fun luminanceHistogram(samples: List<Sample>): List<Bin> {
        val bins = 128
        val lows = DoubleArray(bins) { Double.POSITIVE_INFINITY }
        val highs = DoubleArray(bins) { Double.NEGATIVE_INFINITY }
        val weights = DoubleArray(bins)
        samples.forEach { sample ->
            val luminance = sample.background.relativeLuminance
            // Luminance 0.5 lands in bin 64; 1.0 would give 128 and is clamped into bin 127.
            val index = min(bins - 1, max(0, (luminance * bins).toInt()))
            lows[index] = minOf(lows[index], luminance)
            highs[index] = max(highs[index], luminance)
            weights[index] += sample.weight
        }
        /**
         * Empty bins are dropped while index order is kept, so the list ascends in luminance,
         * which measure relies on.
         */
        return lows.indices.filter { weights[it] > 0 }.map { Bin(lows[it], highs[it], weights[it]) }
    }

    private fun measureGroups(
        textLuminance: Double,
        groups: List<List<Bin>>,
        configuration: ColorAlgorithmConfiguration,
    ): Metrics {
        // Each metric keeps its worst value across groups: lowest contrasts, highest failing
        // fraction.
        val group = groups.map { measure(textLuminance, it, configuration) }
        return Metrics(
            minimumContrast = group.minOf { it.minimumContrast },
            failingFraction = group.maxOf { it.failingFraction },
            lowPercentileContrast = group.minOf { it.lowPercentileContrast },
        )
    }

    private fun measureRatio(textLuminance: Double, bin: Bin): Double {
        // Use the nearest point in a bin, not its midpoint.
        val clamped = min(bin.high, max(bin.low, textLuminance))
        // Text luminance inside the bin's range yields 1.0; otherwise the nearer edge is used, so
        // text 0.93 against a bin of 0.30 to 0.35 gives 0.98 / 0.40 = 2.45.
        return contrastOf(textLuminance, clamped)
    }

    private fun measure(
        textLuminance: Double,
        bins: List<Bin>,
        configuration: ColorAlgorithmConfiguration,
    ): Metrics {
        // Infinite contrast and zero failure leave an empty region neutral when groups are
        // combined by min and max.
        if (bins.isEmpty()) {
            return Metrics(Double.POSITIVE_INFINITY, 0.0, Double.POSITIVE_INFINITY)
        }
        val total = bins.sumOf { it.weight }
        var failing = 0.0
        var worst = Double.POSITIVE_INFINITY
        bins.forEach { bin ->
            val contrast = measureRatio(textLuminance, bin)
            worst = min(worst, contrast)
            if (contrast < configuration.minimumContrast) failing += bin.weight
        }
        // right is the first bin reaching the text luminance and left the one below it, so the
        // pointers start on either side of the lowest-contrast point.
        var right = bins.indexOfFirst { it.high >= textLuminance }
        if (right < 0) right = bins.size
        var left = right - 1
        var retained = 0.0
        var lowQuantile = worst
        // Order statistic: walk outward from the text luminance, taking the
        // lowest-contrast bin next, until the configured percentile of weight
        // has been covered.
        while (retained < configuration.percentile * total && (left >= 0 || right < bins.size)) {
            // Contrast grows with distance from the text luminance, so taking the lower of the two
            // frontier bins visits bins in rising contrast; an exhausted side counts as infinite.
            lowQuantile = if (left >= 0) measureRatio(textLuminance, bins[left]) else Double.POSITIVE_INFINITY
            val rightContrast = if (right < bins.size) measureRatio(textLuminance, bins[right]) else Double.POSITIVE_INFINITY
            if (lowQuantile <= rightContrast) {
                retained += bins[left].weight
                left--
            } else {
                retained += bins[right].weight
                lowQuantile = rightContrast
                right++
            }
        }
        // A percentile of zero skips the loop, leaving the low percentile equal to the worst
        // contrast.
        return Metrics(worst, if (total > 0) failing / total else 0.0, lowQuantile)
    }

    /**
     * Luminances 0.1, 0.5 and 0.9 at weight 1 give a target of 1.5; the running weight first
     * reaches it at 0.5, which is returned. No usable samples gives 0.0.
     */
    fun weightedMedianLuminance(samples: List<Sample>): Double {
        val ordered = samples.filter { it.weight.isFinite() && it.weight > 0.0 }
            .map { it.background.relativeLuminance to it.weight }
            .sortedBy { it.first }
        if (ordered.isEmpty()) return 0.0
        val target = ordered.sumOf { it.second } / 2.0
        var retained = 0.0
        ordered.forEach { (luminance, weight) ->
            retained += weight
            if (retained >= target) return luminance
        }
        return ordered.last().first
    }

    /**
     * Orders higher score first, then higher minimum contrast, then lower id, so the sorted list
     * starts with the chosen candidate.
     */
    private fun preferred(lhs: Evaluation, rhs: Evaluation): Int {
        if (lhs.score != rhs.score) return if (lhs.score > rhs.score) -1 else 1
        if (lhs.metrics.minimumContrast != rhs.metrics.minimumContrast) {
            return if (lhs.metrics.minimumContrast > rhs.metrics.minimumContrast) -1 else 1
        }
        return lhs.candidate.id.compareTo(rhs.candidate.id)
    }

    private fun colorSummary(samples: List<Sample>): PerceptualColor {
        var red = 0.0
        var green = 0.0
        var blue = 0.0
        var weight = 0.0
        samples.forEach {
            red += it.background.red * it.weight
            green += it.background.green * it.weight
            blue += it.background.blue * it.weight
            weight += it.weight
        }
        // Callers pass only filtered samples, so the summed weight is positive.
        return PerceptualColor(Rgb(red / weight, green / weight, blue / weight))
    }

    fun contrast(a: Rgb, b: Rgb): Double = contrastOf(a.relativeLuminance, b.relativeLuminance)
    internal fun absDiff(a: Double, b: Double): Double = abs(a - b)

    /**
     * Counts the generated bank only; the fallback appended in solve is not included.
     */
    fun bankSize(configuration: ColorAlgorithmConfiguration = ColorAlgorithmConfiguration.defaults): Int = bankCached(configuration).size
}
