package com.dalnerel.quoteofday.card

import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import kotlin.math.floor
import kotlin.math.max

/**
 * Pure function from [CardAppearance]+content+geometry to a [CardLayout]. No `android.widget`, no
 * `RemoteViews`, no `Context`.
 *
 * All geometry is expressed in dp and converted to px with the slot density:
 * - The quote block walks [typeScale] from largest to smallest and accepts the first size whose
 *   `StaticLayout` fits the height left over after everything below it is reserved.
 * - The attribution and the 宜/忌 rows use [fit]: start at the base size and shrink in 1% steps
 *   down to a minimum percentage, accepting the first size that consumes the whole string within
 *   the allowed number of lines.
 * - Small cards carry no 宜/忌 rows; large cards add backdrops behind the rows and reserve a mood
 *   block at the bottom.
 */
object CardLayoutSolver {
    // Geometry constants in dp; multiplied by the slot density to stay scale-independent.
    private const val SOURCE_SIZE_SMALL_DP = 11f
    private const val SOURCE_SIZE_MEDIUM_DP = 11.5f
    private const val SOURCE_SIZE_LARGE_DP = 13f
    private const val SOURCE_MIN_PERCENT = 70
    private const val ALMANAC_MIN_PERCENT = 85
    private const val ALMANAC_SIZE_DP = 12.5f
    private const val ALMANAC_SIZE_LARGE_DP = 13f
    private const val ALMANAC_PADDING_LARGE_DP = 5f
    private const val ALMANAC_LABEL_WIDTH_LARGE_DP = 22f
    private const val ALMANAC_LABEL_GAP_DP = 8f
    private const val HAIRLINE_BLOCK_DP = 9f
    private const val HAIRLINE_BLOCK_LARGE_DP = 20f
    private const val DIVIDER_PAD_DP = 4f
    private const val DIVIDER_PAD_LARGE_DP = 16f
    private const val ROW_GAP_DP = 2f
    private const val ROW_GAP_LARGE_DP = 4f
    private const val MOOD_BLOCK_GAP_DP = 16f
    private const val QUOTE_GAP_DP = 4f
    private const val QUOTE_GAP_LARGE_DP = 8f
    private const val QUOTE_SPACING_DP = 2f
    private const val QUOTE_SPACING_LARGE_DP = 1.5f

    // In compact mode, a work title longer than this is dropped when an author is present.
    private const val WORK_TITLE_THRESHOLD = 4

    // Upper bound on any single text field; longer input is rejected before any StaticLayout is built.
    private const val MAX_FIELD_UTF16 = 4096

    // Punctuation after which a poetic line break is inserted.
    private const val POEM_CUTS = "，。；、,;"

    // Closing marks kept on the same line as the preceding cut mark.
    private const val CLOSING_MARKS = "”’」』）》〕】…"

    fun layout(
        appearance: CardAppearance,
        content: CardTextContent,
        textTypeface: Typeface,
        quoteTypeface: Typeface,
        slotWidthPx: Float,
        slotHeightPx: Float,
        density: Float,
    ): CardLayout? {
        // Non-positive geometry or density yields no layout rather than a degenerate one.
        if (slotWidthPx <= 0f || slotHeightPx <= 0f || density <= 0f) {
            return null
        }
        val inputs = listOf(content.quote, content.author, content.work.orEmpty(), content.yi, content.ji)
        // The length cap is checked before any measuring, so oversized input never reaches
        // StaticLayout.
        if (inputs.any { it.length > MAX_FIELD_UTF16 }) {
            return null
        }
        val family = appearance.family
        val inset = insetDp(family) * density
        val innerWidth = slotWidthPx - (inset * 2f)
        val innerHeight = slotHeightPx - (inset * 2f)
        // Inset is taken from both sides. For example, SMALL at density 2 gives 20px per side, so
        // a 200px-wide slot leaves 160px.
        if (innerWidth < 1f || innerHeight < 1f) {
            return null
        }
        val largeFamily = family == Family.LARGE

        // ── Attribution ──────────────────────────────────────────────────
        val sourceSizePx = sourceSizeDp(family) * density
        val source = fit(
            text = attribution(content, compactSource = family == Family.SMALL),
            typeface = textTypeface,
            sizePx = sourceSizePx,
            widthPx = innerWidth,
            maxLines = 2,
            minPercent = SOURCE_MIN_PERCENT,
            align = Layout.Alignment.ALIGN_OPPOSITE,
        ) ?: return null

        // ── 宜/忌 ────────────────────────────────────────────────────────
        val yiRow: AlmanacRow?
        val jiRow: AlmanacRow?
        if (family == Family.SMALL) {
            yiRow = null
            jiRow = null
        } else {
            // Newlines are stripped so each row stays one logical line. If either row cannot fit
            // at 85% of its size, the whole card fails.
            yiRow = almanac("宜", stripNewlines(content.yi), textTypeface, family, innerWidth, density) ?: return null
            jiRow = almanac("忌", stripNewlines(content.ji), textTypeface, family, innerWidth, density) ?: return null
        }

        // ── Reserve everything below the quote so the quote knows its room
        val quoteGap = if (largeFamily) QUOTE_GAP_LARGE_DP else QUOTE_GAP_DP
        val dividerHeight = if (largeFamily) HAIRLINE_BLOCK_LARGE_DP else HAIRLINE_BLOCK_DP
        val almanacGap = if (largeFamily) ROW_GAP_LARGE_DP else ROW_GAP_DP
        val moodBlockHeight = density * MoodGrid.HEIGHT_DP
        // The attribution and rows are measured before the quote because the quote only gets what
        // is left after this total.
        var reservedHeight = quoteGap * density + source.height
        if (yiRow != null && jiRow != null) {
            reservedHeight += dividerHeight * density + yiRow.height + almanacGap * density + jiRow.height
        }
        if (largeFamily) {
            reservedHeight += MOOD_BLOCK_GAP_DP * density + moodBlockHeight
        }
        // If the reserved blocks alone fill the card, there is no room for any quote, so the card
        // fails.
        if (reservedHeight >= innerHeight) {
            return null
        }

        // ── Quote ────────────────────────────────────────────────────────
        val quote = stripNewlines(content.quote)
        val quoteAvailable = innerHeight - reservedHeight
        val quoteBlock = quoteBlock(
            quote,
            appearance,
            quoteTypeface,
            innerWidth,
            quoteAvailable,
            density,
        ) ?: return null

        val runs = mutableListOf<CardTextRun>()
        runs += CardTextRun(quoteBlock, 0f, 0f, CardTextRole.QUOTE)
        // LARGE puts the attribution directly under the quote so the gap falls above the mood
        // block. Other families pin it to the bottom of the quote's allotted space, so it and the
        // rows hug the bottom edge whatever size the quote settles on.
        val sourceOrigin = if (largeFamily) {
            quoteBlock.height + quoteGap * density
        } else {
            quoteAvailable + quoteGap * density
        }
        runs += CardTextRun(source, 0f, sourceOrigin, CardTextRole.SOURCE)
        val sourceBottom = sourceOrigin + source.height

        // ── Info strip: small renders NO hairline at all ────────────────
        var hairline: RectF? = null
        val almanac = mutableListOf<AlmanacBackdrop>()
        if (yiRow != null && jiRow != null) {
            // The hairline is 1dp tall and sits DIVIDER_PAD into the divider block. For example,
            // MEDIUM fills 4–5dp of the 9dp block, and LARGE fills 16–17dp of the 20dp block.
            val hairlineTop = sourceBottom + (if (largeFamily) DIVIDER_PAD_LARGE_DP else DIVIDER_PAD_DP) * density
            hairline = RectF(0f, hairlineTop, innerWidth, hairlineTop + density)
            // Rows start after the full divider block, matching what was reserved for it.
            var cursor = sourceBottom + dividerHeight * density
            val rows = listOf(yiRow to CardTextRole.YI, jiRow to CardTextRole.JI)
            for ((row, role) in rows) {
                if (largeFamily) {
                    almanac += AlmanacBackdrop(
                        rect = RectF(0f, cursor, innerWidth, cursor + row.height),
                        role = role,
                    )
                }
                runs += CardTextRun(row.label, row.padding, cursor + row.padding, role)
                val bodyRole = if (role == CardTextRole.YI) CardTextRole.YI_BODY else CardTextRole.JI_BODY
                runs += CardTextRun(row.body, row.bodyX, cursor + row.padding, bodyRole)
                // The gap added after the last row was never reserved, but nothing is placed with
                // this cursor afterwards.
                cursor += row.height + almanacGap * density
            }
        }

        // ── Mood block (large only), pinned to the bottom ───────────────
        val chipBounds = if (largeFamily) {
            // The mood block is pinned to the inner bottom edge, 56dp tall; its height was
            // reserved above.
            RectF(0f, innerHeight - moodBlockHeight, innerWidth, innerHeight)
        } else {
            null
        }

        return CardLayout(
            runs = runs,
            divider = hairline,
            backdrops = almanac,
            moodFrame = chipBounds,
        )
    }

    /**
     * Walks the family's type scale from largest to smallest and returns the first size whose
     * laid-out quote is no taller than [availableHeight]. An empty quote yields an empty block at
     * the largest size; `null` means no size fits.
     */
    private fun quoteBlock(
        text: String,
        appearance: CardAppearance,
        typeface: Typeface,
        widthPx: Float,
        availableHeight: Float,
        density: Float,
    ): TextBlock? {
        val scale = typeScale(appearance.family)
        if (availableHeight < 1f) {
            return null
        }
        // An empty quote still reports a font size (the largest in the scale) so callers have a
        // size to use.
        if (text.isEmpty()) {
            return TextBlock(
                layout = null,
                sizePx = scale.first() * density,
            )
        }
        val align = when (appearance.alignment) {
            Alignment.LEADING -> Layout.Alignment.ALIGN_NORMAL
            Alignment.CENTER -> Layout.Alignment.ALIGN_CENTER
            Alignment.TRAILING -> Layout.Alignment.ALIGN_OPPOSITE
        }
        // Extra spacing added between quote lines.
        val spacingExtra = (if (appearance.family == Family.LARGE) QUOTE_SPACING_LARGE_DP else QUOTE_SPACING_DP) * density
        // Breaks are inserted after newlines were stripped, so the only line breaks left are the
        // poetic ones.
        val source = if (appearance.poeticBreak) withPoeticBreaks(text) else text
        for (sizeDp in scale) {
            val sizePx = sizeDp * density
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                textSize = sizePx
            }
            // No line cap here: the quote may wrap freely and only its total height decides the
            // size.
            val layout = build(source, paint, widthPx, Int.MAX_VALUE, align, spacingExtra)
            // For example, at density 2 MEDIUM tries 32px, 30px, 28px and so on, and takes the
            // first layout whose height fits.
            if (layout.height <= availableHeight) {
                return TextBlock(layout, sizePx)
            }
        }
        return null
    }

    /**
     * Lays out one 宜/忌 row: a label at full size followed by a body that may shrink to
     * [ALMANAC_MIN_PERCENT]. Large rows use a fixed label column, vertical padding and up to two
     * body lines; otherwise the label is measured and the body gets a single line.
     */
    private fun almanac(
        label: String,
        text: String,
        typeface: Typeface,
        family: Family,
        widthPx: Float,
        density: Float,
    ): AlmanacRow? {
        val largeFamily = family == Family.LARGE
        val sizePx = (if (largeFamily) ALMANAC_SIZE_LARGE_DP else ALMANAC_SIZE_DP) * density
        val padding = if (largeFamily) ALMANAC_PADDING_LARGE_DP * density else 0f
        val labelWidth = if (largeFamily) ALMANAC_LABEL_WIDTH_LARGE_DP * density else widthPx
        // A minimum percent of 100 means the label never shrinks. A label that cannot fit on one
        // line fails the row.
        val labelBlock = fit(label, typeface, sizePx, labelWidth, 1, 100, Layout.Alignment.ALIGN_NORMAL) ?: return null
        // LARGE uses a fixed label column so both row bodies start at the same x. Other families
        // measure the label.
        val labelAdvance = if (largeFamily) {
            labelWidth
        } else {
            val measurePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                textSize = sizePx
            }
            measurePaint.measureText(label)
        }
        // For example, LARGE at density 2 starts the body at 44 + 10 + 16 = 70px, and bodyWidth =
        // width − 70 − 10.
        val minimumBodyStart = labelAdvance + padding + ALMANAC_LABEL_GAP_DP * density
        val bodyWidth = widthPx - minimumBodyStart - padding
        if (bodyWidth < 1f) {
            return null
        }
        val body = fit(
            text,
            typeface,
            sizePx,
            bodyWidth,
            if (largeFamily) 2 else 1,
            ALMANAC_MIN_PERCENT,
            Layout.Alignment.ALIGN_NORMAL,
        ) ?: return null
        val bodyX = minimumBodyStart
        return AlmanacRow(
            label = labelBlock,
            body = body,
            height = maxOf(labelBlock.height, body.height) + 2f * padding,
            bodyX = bodyX,
            padding = padding,
        )
    }

    /**
     * Tries the base size and shrinks in 1% steps down to [minPercent], accepting the first size
     * whose layout has at most [maxLines] lines **and** consumes the whole string
     * (`getLineEnd(lineCount - 1) >= text.length`). Returns `null` when no size fits.
     */
    private fun fit(
        text: String,
        typeface: Typeface,
        sizePx: Float,
        widthPx: Float,
        maxLines: Int,
        minPercent: Int,
        align: Layout.Alignment,
    ): TextBlock? {
        if (widthPx < 1f || sizePx <= 0f) {
            return null
        }
        if (text.isEmpty()) {
            return TextBlock(layout = null, sizePx = sizePx)
        }
        // Each step is 1% of the base size. With minPercent 70 that is up to 31 layouts, from 100%
        // down to 70%.
        var percent = 100
        while (percent >= minPercent) {
            val scaled = sizePx * percent / 100f
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                this.typeface = typeface
                textSize = scaled
            }
            val layout = build(
                text = text,
                paint = paint,
                widthPx = widthPx,
                maxLines = maxLines,
                align = align,
                spacingExtra = 0f,
            )
            val lastLine = layout.lineCount - 1
            // setMaxLines silently cuts text, so a fit also requires the last line to end at the
            // end of the string. The range check rejects a layout with zero lines.
            val consumesAll = lastLine in 0 until maxLines && layout.getLineEnd(lastLine) >= text.length
            if (consumesAll) {
                return TextBlock(layout, scaled)
            }
            percent--
        }
        return null
    }

    private fun build(
        text: String,
        paint: TextPaint,
        widthPx: Float,
        maxLines: Int,
        align: Layout.Alignment,
        spacingExtra: Float,
    ): StaticLayout = StaticLayout.Builder.obtain(text, 0, text.length, paint, max(1, floor(widthPx).toInt()))
        .setAlignment(align)
        .setLineSpacing(spacingExtra, 1f)
        .setIncludePad(false) // font padding off so block heights match the laid-out lines
        .setMaxLines(maxLines)
        .setBreakStrategy(layoutBreakStrategy())
        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
        .build()

    private fun layoutBreakStrategy(): Int = Layout.BREAK_STRATEGY_HIGH_QUALITY

    /**
     * Builds the "—— author《work》" line. Compact (small) mode drops the work when it is empty,
     * or when an author is present and the work is longer than [WORK_TITLE_THRESHOLD] characters.
     */
    private fun attribution(content: CardTextContent, compactSource: Boolean): String {
        val author = content.author.trim()
        val work = content.work?.trim().orEmpty()
        // For example, with author "李白" a 3-character work is kept and a 5-character work is
        // dropped. Without an author, the work is always kept if non-empty.
        val hideWork = if (compactSource) {
            work.isEmpty() || (author.isNotEmpty() && work.length > WORK_TITLE_THRESHOLD)
        } else {
            work.isEmpty()
        }
        return when {
            // An empty result lays out as an empty block rather than failing.
            author.isNotEmpty() && !hideWork -> "—— $author《$work》"
            author.isNotEmpty() -> "—— $author"
            !hideWork -> "——《$work》"
            else -> ""
        }
    }

    /**
     * Inserts `\n` after each cut mark in [POEM_CUTS] (except at the very end), folding any
     * immediately-following closing marks onto the same line so they never start the next line.
     */
    internal fun withPoeticBreaks(text: String): String {
        // The capacity is a rough allowance for inserted newlines; StringBuilder grows if needed.
        val out = StringBuilder(text.length + text.length / 8)
        var i = 0
        while (i < text.length) {
            val ch = text[i]
            out.append(ch)
            // A cut mark that is the last character gets no break, so the output never ends in a
            // newline.
            val followedByChar = i < text.lastIndex
            if (followedByChar && POEM_CUTS.contains(ch) && out.last() != '\n') {
                var j = i + 1
                // For example, "「甲，」乙" becomes "「甲，」\n乙" so the closing mark stays with its cut.
                while (j < text.length && CLOSING_MARKS.contains(text[j])) {
                    out.append(text[j])
                    j++
                }
                // If only closing marks remain, no newline is added after them.
                if (j < text.length) {
                    out.append('\n')
                }
                i = j
                continue
            }
            i++
        }
        return out.toString()
    }

    /**
     * Both \n and \r are removed, so CRLF and lone CR vanish as well.
     */
    private fun stripNewlines(text: String): String {
        val out = StringBuilder()
        for (ch in text) {
            if (ch == '\n' || ch == '\r') continue
            out.append(ch)
        }
        return out.toString()
    }

    fun insetDp(family: Family): Float = when (family) {
        Family.SMALL -> 10f
        Family.MEDIUM -> 14f
        Family.LARGE -> 16f
    }

    /** Quote font sizes in dp, largest first. */
    internal fun typeScale(family: Family): List<Float> = when (family) {
        // Sizes step by 1dp. When the smallest size fails, quoteBlock returns null and the card
        // fails.
        Family.SMALL -> listOf(15f, 14f, 13f, 12f, 11f, 10f)
        Family.MEDIUM -> listOf(16f, 15f, 14f, 13f, 12f, 11f, 10f)
        Family.LARGE -> listOf(16.5f, 15.5f, 14.5f, 13.5f, 12.5f, 11.5f)
    }

    private fun sourceSizeDp(family: Family): Float = when (family) {
        Family.SMALL -> SOURCE_SIZE_SMALL_DP
        Family.MEDIUM -> SOURCE_SIZE_MEDIUM_DP
        Family.LARGE -> SOURCE_SIZE_LARGE_DP
    }
}
