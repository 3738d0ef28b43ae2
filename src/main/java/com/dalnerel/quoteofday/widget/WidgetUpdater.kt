/*
 * Renders the home-screen card widgets for three size families and pushes them to
 * AppWidgetManager. For each widget id, update loads today's payload and config once, plans a card
 * layout at a fixed preview size and paints it into a background bitmap and a content bitmap. When
 * planning yields null, it paints a fallback message bitmap instead. It then wires the tap intent
 * (and mood buttons on the large size), records diagnostics and calls updateAppWidget. refreshAll
 * runs this for each provider that has placed widgets, and updateAsync runs it on the Default
 * dispatcher.
 */
package com.dalnerel.quoteofday.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.RemoteViews

import com.dalnerel.quoteofday.MainActivity
import com.dalnerel.quoteofday.R
import com.dalnerel.quoteofday.card.CardAppearance
import com.dalnerel.quoteofday.card.CardAppearanceFactory
import com.dalnerel.quoteofday.card.CardRenderer
import com.dalnerel.quoteofday.card.CardTextRole
import com.dalnerel.quoteofday.data.DebugThemeUnlock
import com.dalnerel.quoteofday.data.diag.DiagnosticLog
import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.designsystem.WidgetSlot

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object WidgetUpdater {
    /**
     * Key of the launch-intent extra holding the family name in lowercase, e.g. "medium".
     */
    const val EXTRA_FAMILY = "com.dalnerel.quoteofday.extra_family"
    /**
     * These three sizes are in dp and are multiplied by screen density inside failureBitmap.
     */
    private const val FAILURE_TEXT_SIZE_DP = 13f
    private const val FAILURE_TEXT_MIN_SIZE_DP = 8f
    private const val FAILURE_TEXT_INSET_DP = 8f
    /**
     * Pairs each mood-bar view id with the mood string its broadcast carries. bindMoodButtons also
     * uses the view id as the PendingIntent request code, so each button keeps its own
     * PendingIntent.
     */
    internal val moodButtonTargets = listOf(
        R.id.btn_mood_relaxed to "relaxed",
        R.id.btn_mood_hopeful to "hopeful",
        R.id.btn_mood_joyful to "joyful",
        R.id.btn_mood_focused to "focused",
        R.id.btn_mood_calm to "calm",
        R.id.btn_mood_tired to "tired",
        R.id.btn_mood_anxious to "anxious",
        R.id.btn_mood_sad to "sad",
    )

    /**
     * Maps each family to its own provider class. refreshAll walks these families in this order.
     */
    fun providers(context: Context): List<Pair<WidgetRenderer.WidgetFamily, ComponentName>> = listOf(
        WidgetRenderer.WidgetFamily.SMALL to ComponentName(context, OracleSmallWidgetProvider::class.java),
        WidgetRenderer.WidgetFamily.MEDIUM to ComponentName(context, OracleMediumWidgetProvider::class.java),
        WidgetRenderer.WidgetFamily.LARGE to ComponentName(context, OracleLargeWidgetProvider::class.java),
    )

    fun refreshAll(context: Context) {
        val manager = AppWidgetManager.getInstance(context)
        providers(context).forEach { (family, component) ->
            val ids = manager.getAppWidgetIds(component)
            // Families with no placed widgets are skipped, so no bitmaps are painted for them.
            if (ids.isNotEmpty()) update(context, manager, family, ids)
        }
    }

    /**
     * Performs the same bitmap painting and RemoteViews push as update, but on
     * Dispatchers.Default. It resumes the caller only after every id has been updated.
     */
    suspend fun updateAsync(
        context: Context,
        manager: AppWidgetManager,
        family: WidgetRenderer.WidgetFamily,
        ids: IntArray,
    ) = withContext(Dispatchers.Default) {
        update(context, manager, family, ids)
    }

    internal fun previewBox(family: WidgetRenderer.WidgetFamily): Pair<Int, Int> {
        val homeFamily = when (family) {
            WidgetRenderer.WidgetFamily.SMALL -> HomeFamily.SMALL
            WidgetRenderer.WidgetFamily.MEDIUM -> HomeFamily.MEDIUM
            WidgetRenderer.WidgetFamily.LARGE -> HomeFamily.LARGE
        }
        // The box depends only on family and the 0.8f scale passed to WidgetSlot.renderSize. Every
        // widget of a family is laid out at the same dp size whatever the host reports.
        val size = WidgetSlot.renderSize(homeFamily, 0.8f)
        return size.widthDp to size.heightDp
    }

    fun update(
        context: Context,
        manager: AppWidgetManager,
        family: WidgetRenderer.WidgetFamily,
        ids: IntArray,
    ) {
        // Loaded once per call and shared by all ids. A missing payload falls back to the
        // placeholder, and the log prints "placeholder" when the payload's date is empty.
        val payload = WidgetDataStore.loadTodayPayload(context) ?: WidgetDataStore.placeholderPayload
        val config = DebugThemeUnlock.apply(context, WidgetDataStore.loadConfig(context))
        val (previewWidthDp, previewHeightDp) = previewBox(family)
        ids.forEach { appWidgetId ->
            val appearance = CardAppearanceFactory.create(config, family, config.selectedMood)
            val plan = CardRenderer.plan(context, appearance, payload, previewWidthDp, previewHeightDp)
            val options = manager.getAppWidgetOptions(appWidgetId)
            // The claimed size is only logged. It does not feed the layout, which uses the preview
            // box.
            val claim = claimDp(context, options)
            Log.i(
                "QoDWidget",
                "update family=$family id=$appWidgetId box=${previewWidthDp}x$previewHeightDp " +
                    "claim=$claim payload=${payload.date.ifEmpty { "placeholder" }} " +
                    "theme=${appearance.themeIndex} mood=${appearance.mood} " +
                    "layout=${if (plan != null) "ok" else "failed"}",
            )
            // When plan is null no layers are painted. The failure bitmap then fills both the
            // background and the content image views.
            val renderedLayers = plan?.let { CardRenderer.paintLayers(context, it) }
            val background = renderedLayers?.first
                ?: failureBitmap(context, appearance.themeIndex, previewWidthDp, previewHeightDp)
            val content = renderedLayers?.second ?: background
            val widgetViews = RemoteViews(context.packageName, layoutFor(family)).apply {
                setImageViewBitmap(R.id.iv_card_bg, background)
                setImageViewBitmap(R.id.iv_card_content, content)
                setOnClickPendingIntent(R.id.widget_root, launchIntent(context, family))
                // Only the large layout has a mood bar. The bar is hidden when layout fails, but
                // its buttons are still bound.
                if (family == WidgetRenderer.WidgetFamily.LARGE) {
                    setViewVisibility(
                        R.id.ll_mood_bar,
                        if (plan != null) View.VISIBLE else View.GONE,
                    )
                    bindMoodButtons(context, this, appWidgetId)
                }
            }
            // Diagnostics are recorded before the views are pushed, so a render that fails to
            // reach the host is still logged.
            recordRender(context, appWidgetId, family, appearance, plan, background,
                previewWidthDp, previewHeightDp)
            manager.updateAppWidget(appWidgetId, widgetViews)
        }
    }

    // Diagnostics only: the size the option bundle claims for the current
    // orientation, followed by the full min..max range.
    private fun claimDp(context: Context, options: Bundle): String {
        // In landscape this reads max width with min height; in portrait, min width with max
        // height. Example: portrait options min 110x40, max 250x180 give
        // "110x180(110x40..250x180)". Absent keys read as 0.
        val landscape =
            context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val width =
            options.getInt(if (landscape) AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
            else AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
        val height =
            options.getInt(if (landscape) AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
            else AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        return "${width}x$height" +
            "(${options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)}" +
            "x${options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)}.." +
            "${options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)}" +
            "x${options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)})"
    }

    /**
     * Writes one render to two sinks. DebugRenderLog gets the geometry string, and DiagnosticLog
     * gets an event whose fields keep insertion order through linkedMapOf. Provider and effective
     * are both the family name.
     */
    private fun recordRender(
        context: Context,
        appWidgetId: Int,
        family: WidgetRenderer.WidgetFamily,
        appearance: CardAppearance,
        plan: CardRenderer.CardPlan?,
        background: Bitmap,
        widthDp: Int,
        heightDp: Int,
    ) {
        DebugRenderLog.record(
            context = context,
            appWidgetId = appWidgetId,
            provider = family.name,
            effective = family.name,
            widthDp = widthDp,
            heightDp = heightDp,
            bitmapWidth = background.width,
            bitmapHeight = background.height,
            layoutOk = plan != null,
            geometry = geometryOf(plan),
        )
        DiagnosticLog.event(
            context,
            category = "widget",
            action = "layout",
            fields = linkedMapOf<String, Any?>(
                "id" to appWidgetId,
                "provider" to family.name,
                "w" to widthDp,
                "h" to heightDp,
                "bitmap" to "${background.width}x${background.height}",
                "ok" to (plan != null),
                "theme" to appearance.themeIndex,
            ),
        )
    }

    // Per-role text size/lines/block height in dp, plus how much of the
    // card height the text uses.
    private fun geometryOf(plan: CardRenderer.CardPlan?): String {
        // A failed layout has no runs to measure, so the geometry field is empty.
        if (plan == null) return ""
        val density = plan.density
        // Formats the first run of a role as size dp x lines / block height dp. Example: sizePx
        // 42, 3 lines and height 150 at density 2.625 give "16.0x3/57.1". A missing role gives
        // "-".
        fun geo(role: CardTextRole) =
            plan.layout.runs.firstOrNull { it.role == role }?.let {
                "%.1fx%d/%.1f".format(
                    it.block.sizePx / density, it.block.measuredLines,
                    it.block.height / density,
                )
            } ?: "-"
        // The lowest text edge is the run with the largest y plus height. used is that edge in dp,
        // or 0 when there are no runs, against the full card height.
        val bottom = plan.layout.runs
            .maxByOrNull { run -> run.y + run.block.height }
        val usedDp = (bottom?.let { it.y + it.block.height } ?: 0f) / density
        val heightDp = plan.heightPx / density
        return "q=${geo(CardTextRole.QUOTE)} s=${geo(CardTextRole.SOURCE)} " +
            "y=${geo(CardTextRole.YI_BODY)} j=${geo(CardTextRole.JI_BODY)} " +
            "used=%.1f/%.1f".format(usedDp, heightDp)
    }

    /**
     * Draws a full-size card in the theme's background colour with one centred message in the
     * subtext colour, shrunk to fit the width.
     */
    private fun failureBitmap(
        context: Context,
        themeIndex: Int,
        widthDp: Int,
        heightDp: Int,
    ): Bitmap {
        val density = context.resources.displayMetrics.density
        // Clamped to at least 1 px because Bitmap.createBitmap rejects zero dimensions.
        val width = (widthDp * density).toInt().coerceAtLeast(1)
        val height = (heightDp * density).toInt().coerceAtLeast(1)
        val palette = WidgetRenderer.getTheme(themeIndex)
        val message = "解析失败，请调整组件尺寸。"
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(palette.background)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = palette.subtext
            textSize = FAILURE_TEXT_SIZE_DP * density
            typeface = Typeface.create("serif", Typeface.NORMAL)
            textAlign = Paint.Align.CENTER
        }
        // An 8 dp inset is reserved on each side. At density 2 and width 300 px this leaves 268 px
        // for the message.
        val maxTextWidth = width - FAILURE_TEXT_INSET_DP * 2f * density
        // Shrinks the text in 0.5 dp steps until it fits or reaches the 8 dp floor. At density 2
        // this goes from 26 px toward 16 px in 1 px steps. At the floor the loop stops even if the
        // text is still too wide.
        while (
            paint.textSize > FAILURE_TEXT_MIN_SIZE_DP * density &&
            paint.measureText(message) > maxTextWidth
        ) {
            paint.textSize -= 0.5f * density
        }
        // Ascent is negative. Subtracting half of ascent plus descent moves the baseline so the
        // glyphs sit centred on the bitmap's vertical middle.
        canvas.drawText(message, width / 2f, height / 2f - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f, paint)
        return bitmap
    }

    private fun layoutFor(family: WidgetRenderer.WidgetFamily): Int = when (family) {
        WidgetRenderer.WidgetFamily.SMALL -> R.layout.widget_small
        WidgetRenderer.WidgetFamily.MEDIUM -> R.layout.widget_medium
        WidgetRenderer.WidgetFamily.LARGE -> R.layout.widget_large
    }

    private fun launchIntent(context: Context, family: WidgetRenderer.WidgetFamily): PendingIntent {
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_FAMILY, family.name.lowercase())
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP,
            )
        // The request code is the family ordinal, so all widgets of one family share a single
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes its extras on each update.
        return PendingIntent.getActivity(
            context,
            family.ordinal,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Each button sends ACTION_SWITCH_MOOD to OracleLargeWidgetProvider with its mood and the
     * widget id. The button's view id serves as the request code.
     */
    private fun bindMoodButtons(context: Context, views: RemoteViews, appWidgetId: Int) {
        moodButtonTargets.forEach { (viewId, mood) ->
            val intent = Intent(context, OracleLargeWidgetProvider::class.java).apply {
                action = "com.dalnerel.quoteofday.ACTION_SWITCH_MOOD"
                putExtra("extra_mood", mood)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            }
            views.setOnClickPendingIntent(
                viewId,
                PendingIntent.getBroadcast(
                    context,
                    viewId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
    }
}
