package com.dalnerel.quoteofday.card

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.text.TextPaint

import com.dalnerel.quoteofday.data.diag.DiagnosticLog
import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.designsystem.Radius
import com.dalnerel.quoteofday.widget.WidgetDataStore

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min

/**
 * Draws a quote card to a Bitmap from a layout solved by [CardLayoutSolver].
 *
 *   - background: the theme artwork behind a wash veil at `washOpacity`
 *     (flat background colour when no artwork decodes)
 *   - foreground: the almanac backdrops, the divider, the text runs
 *     (optional italic/glow/synthetic bold) and the mood row
 *
 * The whole card is clipped to the launcher's rounded corner.
 */
object CardRenderer {

    /** User-facing failure text. */
    const val FAILURE_MESSAGE = "解析失败，请调整组件尺寸。"

    /** Corner radius used when the platform doesn't provide SYSTEM_APP_WIDGET_BACKGROUND_RADIUS. */
    private const val FALLBACK_CORNER_RADIUS_DP = 22f
    /** Upper bound on the platform-advertised corner radius. */
    private const val CORNER_RADIUS_CAP_DP = 28f
    /** Italic shear: a 12° slant. */
    private val ITALIC_SHEAR = -Math.tan(0.20943951023931953).toFloat()
    /** Dark-theme glow: blur ≈ 0.3×font-size, opacity 0.55. */
    private const val GLOW_BLUR_RATIO = 0.3f
    private const val GLOW_ALPHA = 0.55f
    /** Fill opacity of the selected mood pill. */
    private const val MOOD_SELECTED_FILL_ALPHA = 0.14f

    private val SERIF = Typeface.create("serif", Typeface.NORMAL)
    private val SANS = Typeface.create("sans-serif", Typeface.NORMAL)
    private val typefaces = ConcurrentHashMap<String, Typeface>()

    /**
     * Measure, solve and paint the whole card; null when no plan can be made.
     */
    fun render(
        context: Context,
        appearance: CardAppearance,
        payload: WidgetDataStore.DayPayload,
        widthDp: Int,
        heightDp: Int,
    ): Bitmap? = plan(context, appearance, payload, widthDp, heightDp)?.let { paint(context, it) }

    /**
     * Background and content as separate bitmaps of the plan's size; the content is
     * offset by the family inset.
     */
    internal fun paintLayers(context: Context, plan: CardPlan): Pair<Bitmap, Bitmap> =
        paintBackground(context, plan) to paintContent(context, plan)

    /** Background-only bitmap clipped to the launcher outer radius. */
    private fun paintBackground(context: Context, plan: CardPlan): Bitmap {
        val bitmap = Bitmap.createBitmap(plan.widthPx, plan.heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val radius = cornerRadiusPx(context, plan.density)
        val clip = Path().apply {
            addRoundRect(RectF(0f, 0f, plan.widthPx.toFloat(), plan.heightPx.toFloat()),
                radius, radius, Path.Direction.CW)
        }
        canvas.clipPath(clip)
        drawBackground(canvas, context, plan.appearance, plan.ink, plan.widthPx, plan.heightPx)
        return bitmap
    }

    /** Backdrop/divider/text/mood bitmap, offset by the family inset. */
    private fun paintContent(context: Context, plan: CardPlan): Bitmap {
        val bitmap = Bitmap.createBitmap(plan.widthPx, plan.heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val inset = CardLayoutSolver.insetDp(plan.appearance.family) * plan.density
        canvas.save()
        canvas.translate(inset, inset)
        drawContent(canvas, plan)
        canvas.restore()
        return bitmap
    }

    /**
     * This does the same drawing as paintLayers but in one bitmap. Here the rounded clip also
     * covers the content, whereas the content layer from paintContent is unclipped.
     */
    internal fun paint(context: Context, plan: CardPlan): Bitmap {
        val bitmap = Bitmap.createBitmap(plan.widthPx, plan.heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Clip to the launcher's rounded corner.
        val radius = cornerRadiusPx(context, plan.density)
        val clip = Path().apply {
            addRoundRect(RectF(0f, 0f, plan.widthPx.toFloat(), plan.heightPx.toFloat()),
                radius, radius, Path.Direction.CW)
        }
        canvas.clipPath(clip)

        drawBackground(canvas, context, plan.appearance, plan.ink, plan.widthPx, plan.heightPx)

        val inset = CardLayoutSolver.insetDp(plan.appearance.family) * plan.density
        canvas.save()
        canvas.translate(inset, inset)
        drawContent(canvas, plan)
        canvas.restore()
        return bitmap
    }

    /** Paint the measured text blocks and pieces at their solved origins. */
    private fun drawContent(canvas: Canvas, plan: CardPlan) {
        val layout = plan.layout
        val ink = plan.ink
        val appearance = plan.appearance
        val density = plan.density
        val radius = Radius.sm.value * density
        for (backdrop in layout.backdrops) {
            fillPaint.color = ink.color(backdrop.role).withAlpha(ink.almanacFillOpacity)
            canvas.drawRoundRect(backdrop.rect, radius, radius, fillPaint)
        }
        layout.divider?.let {
            fillPaint.color = ink.divider
            canvas.drawRect(it, fillPaint)
        }
        val syntheticBold = appearance.bold && !appearance.fontFile.isNullOrEmpty()
        for (run in layout.runs) drawRun(canvas, run, appearance, ink, density, syntheticBold)
        layout.moodFrame?.let { drawMoods(canvas, it, ink, appearance.mood, density) }
    }

    /**
     * Resolve everything widget-parameter-dependent into one immutable plan:
     * pixel size, typeface (a bold typeface is created only when no font file is
     * set), payload → content, the layout solve and the ink. Null (with a
     * diagnostic event) when the size, density or layout fails.
     */
    internal fun plan(
        context: Context,
        appearance: CardAppearance,
        payload: WidgetDataStore.DayPayload,
        widthDp: Int,
        heightDp: Int,
    ): CardPlan? {
        // Sizes are checked before density, and every early return logs exactly one failure event.
        if (widthDp <= 0 || heightDp <= 0) {
            recordRender(context, appearance, widthDp, heightDp, "size")
            return null
        }
        val metrics = context.resources.displayMetrics
        val density = metrics.density
        if (density <= 0f) {
            recordRender(context, appearance, widthDp, heightDp, "density")
            return null
        }
        // Bitmap.createBitmap rejects a zero dimension, so tiny sizes round up to 1 px. For
        // example, 1 dp at density 0.75 truncates to 0 and becomes 1.
        var widthPx = (widthDp * density).toInt().coerceAtLeast(1)
        var heightPx = (heightDp * density).toInt().coerceAtLeast(1)
        // Cap the bitmap at ~0.9× the display's pixel count, keeping the aspect ratio.
        val budget = metrics.widthPixels.coerceAtLeast(1) * 0.8999999999999999 *
            metrics.heightPixels.coerceAtLeast(1)
        // The product is compared as a Long so that large pixel sizes cannot overflow Int. For
        // example, on a 1080×2400 display the budget is about 2,332,800 px. A 2000×2000 card
        // (4,000,000 px) is scaled by √0.5832 ≈ 0.764 to 1527×1527.
        if (widthPx.toLong() * heightPx > budget) {
            val scale = Math.sqrt(budget / (widthPx.toLong() * heightPx)).toFloat()
            widthPx = (widthPx * scale).toInt().coerceAtLeast(1)
            heightPx = (heightPx * scale).toInt().coerceAtLeast(1)
        }
        val typeface = typeface(context, appearance.fontFile)
        // A real bold typeface is made only without a font file. drawContent's syntheticBold
        // covers exactly the other case, so bold is never applied twice.
        val paintTypeface = if (appearance.bold && appearance.fontFile.isNullOrEmpty())
            Typeface.create(typeface, Typeface.BOLD) else typeface

        val layout = CardLayoutSolver.layout(appearance,
            contentFor(payload, appearance.mood), typeface, paintTypeface, widthPx.toFloat(), heightPx.toFloat(), density)
        if (layout == null) {
            recordRender(context, appearance, widthDp, heightDp, "layout")
            return null
        }
        val dark = ThemeColorSampler.isDark(context, appearance.themeIndex, appearance.family.name)
        val id = appearance.quoteInkId
        // A quoteInkId that maps to a colour overrides appearance.inkColor.
        val inkColor = id?.let { CardAppearanceFactory.inkColor(dark, it) } ?: appearance.inkColor
        // The theme palette is sampled only when no explicit ink colour is set.
        val ink = CardInk(appearance.themeIndex, dark, inkColor,
            if (inkColor == null) ThemeColorSampler.solve(context, appearance.themeIndex, appearance.family.name) else null)
        // "ok" is recorded only after the layout has succeeded.
        recordRender(context, appearance, widthDp, heightDp, null)
        return CardPlan(appearance, layout, ink, widthPx, heightPx, density)
    }

    /** Card-render diagnostics: `ok` when a plan was made (otherwise the size/density/layout
     *  failure reason), with family, size, theme and theme count. */
    private fun recordRender(context: Context, appearance: CardAppearance, widthDp: Int, heightDp: Int, failReason: String?) {
        DiagnosticLog.event(context, "render", if (failReason == null) "ok" else "fail",
            linkedMapOf("family" to appearance.family.name, "w" to widthDp, "h" to heightDp,
                "ok" to (failReason == null), "failReason" to failReason,
                "theme" to appearance.themeIndex, "themes" to themesOf(appearance.family)))
    }

    /** Number of themes available for the family. */
    private fun themesOf(family: Family): Int =
        ThemeCatalog.themesForSize(HomeFamily.valueOf(family.name), true).size

    private fun drawRun(canvas: Canvas, run: CardTextRun, appearance: CardAppearance, ink: CardInk, density: Float, syntheticBold: Boolean) {
        // A run without a measured layout is skipped.
        val layout = run.block.layout ?: return
        val paint = layout.paint
        paint.color = ink.color(run.role)
        // The paint belongs to the run's layout and keeps its settings between draws. That is why
        // every quote draw either sets or clears both skew and shadow, so a previous italic or
        // glow cannot linger.
        if (run.role == CardTextRole.QUOTE) {
            paint.textSkewX = if (appearance.italic) ITALIC_SHEAR else 0f
            if (appearance.glow && ink.isDark) {
                paint.setShadowLayer(run.block.sizePx * GLOW_BLUR_RATIO, 0f, 0f,
                    ink.quote.withAlpha(GLOW_ALPHA))
            } else {
                paint.clearShadowLayer()
            }
        }
        canvas.save()
        canvas.translate(run.x, run.y)
        layout.draw(canvas)
        // The second draw happens inside the same save, so restore undoes both the run offset and
        // the 0.7 dp shift.
        if (run.role == CardTextRole.QUOTE && syntheticBold) {
            // Custom font files get no bold typeface, so bold is a 0.7 dp over-draw.
            canvas.translate(0.7f * density, 0f)
            layout.draw(canvas)
        }
        canvas.restore()
    }

    private fun drawMoods(canvas: Canvas, frame: RectF, ink: CardInk, mood: String?, density: Float) {
        val columns = MoodGrid.COLUMNS
        val gap = MoodGrid.COLUMN_GAP_DP * density
        val cellW = (frame.width() - gap * (columns - 1)) / columns
        // A frame no wider than the three gaps leaves no room for cells, so no moods are drawn.
        if (cellW <= 0f) return
        val rowH = MoodGrid.CHIP_HEIGHT_DP * density
        val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = SANS; textSize = 11f * density
        }
        val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // labels is indexed by the same i, so it must hold at least as many entries as values.
        for (i in CardMoods.values.indices) {
            val value = CardMoods.values[i]
            val label = CardMoods.labels[i]
            // Each pill is centred in its cell, one row every 30 dp.
            val chipW = min(cellW, labelPaint.measureText(label) + 25f * density)
            val left = frame.left + (i % columns) * (cellW + gap) + (cellW - chipW) / 2f
            // Rows are 30 dp apart and pills are 26 dp tall, leaving a 4 dp gap. For example, i =
            // 5 lands in column 1, row 1.
            val top = frame.top + (i / columns) * MoodGrid.ROW_STEP_DP * density
            val selected = value == mood
            val roleColor = ink.color(if (selected) CardTextRole.SELECTED_MOOD else CardTextRole.MOOD)
            if (selected) {
                fillPaint.color = roleColor.withAlpha(MOOD_SELECTED_FILL_ALPHA)
                canvas.drawRoundRect(RectF(left, top, chipW + left, top + rowH), rowH / 2f, rowH / 2f, fillPaint)
            }
            dotPaint.color = CardMoods.color(value)
            val centerY = top + rowH / 2f
            canvas.drawCircle(10.5f * density + left, centerY, 2.5f * density, dotPaint)
            labelPaint.color = roleColor
            // Ascent is negative, so subtracting half of ascent plus descent puts the glyph box's
            // centre on centerY.
            canvas.drawText(label, left + 17f * density,
                centerY - (labelPaint.fontMetrics.ascent + labelPaint.fontMetrics.descent) / 2f,
                labelPaint)
        }
    }

    /**
     * This paint is shared by every fill in the object, and its colour is set before each use.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    /** The theme artwork, center-cropped to fill the cell, behind the wash veil;
     *  flat background colour when no asset resolves. */
    private fun drawBackground(canvas: Canvas, context: Context, appearance: CardAppearance, ink: CardInk, widthPx: Int, heightPx: Int) {
        val bitmap = themeArtwork(context, appearance.themeIndex, appearance.family)
        if (bitmap == null) {
            canvas.drawColor(ink.background)
            return
        }
        // The larger ratio is used so the artwork covers both axes, and the overflow is cropped
        // evenly. For example, 1000×500 artwork in a 400×400 card gives scale 0.8, dest 800×400
        // and left −200.
        val scale = max(widthPx.toFloat() / bitmap.width, heightPx.toFloat() / bitmap.height)
        val destW = bitmap.width * scale
        val destH = bitmap.height * scale
        val left = (widthPx - destW) / 2f
        val top = (heightPx - destH) / 2f
        val dest = RectF(left, top, destW + left, destH + top)
        canvas.drawBitmap(bitmap, null, dest, bitmapPaint)
        // The wash is only drawn over artwork; the flat fallback is already the background colour.
        if (ink.washOpacity > 0f) {
            canvas.drawColor(ink.background.withAlpha(ink.washOpacity))
        }
    }

    private fun themeArtwork(context: Context, themeIndex: Int, family: Family): Bitmap? {
        val home = when (family) {
            Family.SMALL -> HomeFamily.SMALL
            Family.MEDIUM -> HomeFamily.MEDIUM
            Family.LARGE -> HomeFamily.LARGE
        }
        // The first asset path that decodes wins; null when none does.
        return ThemeAssets.paths(themeIndex, home).asSequence().mapNotNull { path ->
            runCatching { context.assets.open(path).use { BitmapFactory.decodeStream(it) } }.getOrNull()
        }.firstOrNull()
    }

    private fun typeface(context: Context, fontFile: String?): Typeface = if (fontFile.isNullOrEmpty()) SERIF else
        typefaces.getOrPut(fontFile) {
            runCatching { Typeface.createFromAsset(context.assets, "fonts/$fontFile") }.getOrDefault(SERIF)
        }

    /**
     * The data the solver measures. Per-mood variants apply only at the "plus"
     * tier; a mood with no non-empty variant falls back to the "none" entry,
     * then to the day's quote.
     */
    private fun contentFor(payload: WidgetDataStore.DayPayload, mood: String?): CardTextContent {
        val entry = entryFor(payload, mood)
        return CardTextContent(entry.text, entry.author, entry.work, payload.yi, payload.ji)
    }

    private fun entryFor(payload: WidgetDataStore.DayPayload, mood: String?): WidgetDataStore.QuoteEntry {
        // Mood variants are consulted only at the "plus" tier. An empty mood string is treated the
        // same as no mood.
        if (payload.tier == "plus" && payload.moods.isNotEmpty()) {
            val entry = mood?.takeIf { it.isNotEmpty() }?.let { payload.moods[it] }
            if (entry != null && entry.text.isNotEmpty()) return entry
            val normal = payload.moods["none"]
            if (normal != null && normal.text.isNotEmpty()) return normal
        }
        return payload.quote
    }

    /** Launcher's widget corner radius, capped at [CORNER_RADIUS_CAP_DP]; see
     *  [FALLBACK_CORNER_RADIUS_DP]. */
    private fun cornerRadiusPx(context: Context, density: Float): Float {
        val fallback = FALLBACK_CORNER_RADIUS_DP * density
        // The system radius resource is only looked up from Android 12 (S). getIdentifier returns
        // 0 when the resource is absent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return fallback
        val id = context.resources.getIdentifier(
            "system_app_widget_background_radius", "dimen", "android")
        if (id == 0) return fallback
        // A non-positive platform value falls back to the default radius. At density 3 the cap is
        // 84 px.
        return context.resources.getDimensionPixelSize(id).toFloat()
            .takeIf { it > 0f }?.let { min(it, CORNER_RADIUS_CAP_DP * density) } ?: fallback
    }

    /** Pixel-space card description: the resolved appearance, layout, ink and size. */
    internal class CardPlan(
        val appearance: CardAppearance,
        val layout: CardLayout,
        val ink: CardInk,
        val widthPx: Int,
        val heightPx: Int,
        val density: Float,
    )
}
