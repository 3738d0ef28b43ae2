/*
 * Composes a quote card into a new 1080x1440 bitmap, entirely off screen. render first works out
 * the date, the quote (a mood variant or the default), an optional theme image and a palette
 * chosen by style. It then paints fixed-position layers in order: background, date header,
 * watermark quote mark, wrapped body with attribution, yi/ji rows and the brand footer. The body's
 * bottom Y is the one layout value passed from one step to the next; the other blocks use absolute
 * coordinates. Every step reads the shared palette to pick colors, shadows and light or dark
 * variants, and loaded typefaces are cached across calls in a concurrent map.
 */
package com.dalnerel.quoteofday.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.dalnerel.quoteofday.card.ThemeAssets
import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.widget.WidgetDataStore
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * 离屏图像合成器，用于将语录渲染为 1080x1440 的竖版长图。
 *
 * 依次绘制背景、日期头部、水印、正文与出处、宜忌区块以及底部品牌署名。
 */
object ShareCardRenderer {
    /** 长图输出宽度 */
    const val WIDTH = 1080

    /** 长图输出高度 */
    const val HEIGHT = 1440

    /** 核心排版左右横向留白 */
    const val MARGIN_X = 90f

    /** 排版核心内容宽度 */
    const val CONTENT_WIDTH = WIDTH - (MARGIN_X * 2) // 900f

    /**
     * 字体缓存，避免重复加载。
     */
    private val typefaceCache = ConcurrentHashMap<String, Typeface>()

    /**
     * 离屏渲染极简长图 Bitmap
     */
    fun render(
        context: Context,
        payload: WidgetDataStore.DayPayload,
        style: ShareCardStyle,
        themeIndex: Int = 0,
        fontFile: String? = null,
        selectedMood: String? = null,
        dateOverride: LocalDate? = null,
    ): Bitmap {
        // Each call creates a new bitmap, so renders never share pixels; ARGB_8888 gives full
        // 8-bit alpha for the translucent layers and shadows drawn later.
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // An explicit override wins; otherwise payload.date is parsed as an ISO local date, and
        // any parse failure falls back to today's date instead of throwing.
        val cardDate = dateOverride
            ?: runCatching { LocalDate.parse(payload.date) }.getOrDefault(LocalDate.now())
        // A mood name picks that mood's quote from payload.moods; a null mood, or a name with no
        // entry, falls back to payload.quote.
        val quoteEntry = selectedMood?.let { payload.moods[it] } ?: payload.quote

        // The theme image is only loaded for the adaptive style with a positive index, so index 0
        // or any other style leaves it null and skips asset reads.
        val themeBitmap =
            if (style == ShareCardStyle.THEME_ADAPTIVE && themeIndex > 0) {
                loadThemeBitmap(context, themeIndex)
            } else {
                null
            }

        val palette =
            when (style) {
                ShareCardStyle.MINIMAL_LIGHT -> ShareCardPaletteSolver.minimalLightPalette
                ShareCardStyle.MIDNIGHT_DARK -> ShareCardPaletteSolver.midnightDarkPalette
                // The adaptive palette is solved from the loaded image, which is null here when
                // loading was skipped or every candidate failed.
                ShareCardStyle.THEME_ADAPTIVE -> ShareCardPaletteSolver.solveForTheme(themeBitmap)
            }

        // The background must be painted first, because every later step draws on top of it.
        drawBackground(canvas, style, themeBitmap, palette)

        val serifTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
        val serifBoldTypeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
        // Only the quote body uses the chosen font; the header, watermark, attribution, tags and
        // footer all use the system serif.
        val customFont = resolveTypeface(context, fontFile)

        // 1. 绘制模块化时间组件与日历信息区 (Y=235)
        drawModularHeader(canvas, cardDate, palette, serifTypeface, serifBoldTypeface)

        // 2. 绘制背景水印
        drawWatermark(canvas, palette, serifTypeface)

        // 3. 核心正文摘录引用区及出处
        val bodyBottomY = drawBody(canvas, quoteEntry, palette, customFont, serifTypeface)

        // 4. 绘制宜忌信息块
        drawYiJiSection(canvas, payload, palette, serifTypeface, serifBoldTypeface, bodyBottomY)

        // 5. 绘制底部品牌图标及 Quote Of Day 署名区
        drawBrandFooter(canvas, context, palette, serifTypeface)

        return bitmap
    }

    /**
     * 按卡片样式绘制背景：纯色底，或居中裁切的主题底图叠加雾化层与降噪蒙版。
     */
    private fun drawBackground(
        canvas: Canvas,
        style: ShareCardStyle,
        themeBitmap: Bitmap?,
        palette: ShareCardPaletteSolver.SharePalette,
    ) {
        // One paint serves both the bitmap draw and the overlay fills; bitmap filtering smooths
        // the scaled theme image and dithering reduces banding in the gradients.
        val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)

        when (style) {
            ShareCardStyle.MINIMAL_LIGHT -> {
                // 云石纯白 (#FAF8F4)
                canvas.drawColor(0xFFFAF8F4.toInt())
            }

            ShareCardStyle.MIDNIGHT_DARK -> {
                // 极深深夜黑 (#0E0D0C)
                canvas.drawColor(0xFF0E0D0C.toInt())

                // 加一圈优雅的轻边框，保持高级黑屏阅读质感
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 2f
                paint.color = Color.argb(20, 255, 255, 255)
                // A 2px stroke is centered on its path, so insetting the rectangle by 1px keeps
                // the whole border inside the bitmap, covering pixels 0 to 2 at each edge.
                canvas.drawRect(1f, 1f, WIDTH - 1f, HEIGHT - 1f, paint)
                paint.style = Paint.Style.FILL
            }

            ShareCardStyle.THEME_ADAPTIVE -> {
                if (themeBitmap != null) {
                    // 1. 居中中央裁切
                    val srcRect =
                        calculateCenterCropRect(themeBitmap.width, themeBitmap.height, WIDTH, HEIGHT)
                    val dstRect = Rect(0, 0, WIDTH, HEIGHT)
                    // The cropped source region is scaled to fill the whole card, so the image
                    // covers every pixel without stretching.
                    canvas.drawBitmap(themeBitmap, srcRect, dstRect, paint)

                    // 2. 按调色板给定的透明度叠加全图白色雾化层
                    if (palette.diffuseOverlayAlpha > 0f) {
                        // The palette value is treated as a fraction and scaled to 0..255, e.g.
                        // 0.2 gives an alpha of 51.
                        paint.color = Color.argb((palette.diffuseOverlayAlpha * 255).toInt(), 255, 255, 255)
                        canvas.drawRect(0f, 0f, WIDTH.toFloat(), HEIGHT.toFloat(), paint)
                    }

                    // 3. Y 轴定向中线三明治降噪黑蒙版，防信息拥挤感
                    if (palette.needsNoiseReductionMask) {
                        val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG)
                        val maskY = 320f
                        // The gradient runs vertically from y=320 to y=1050; with stops at 0.25
                        // and 0.75, the darkest band lies between about y=502 and y=868, and it
                        // fades to transparent at both ends so there is no hard edge.
                        maskPaint.shader = LinearGradient(
                            0f, maskY, 0f, 1050f,
                            intArrayOf(
                                Color.TRANSPARENT,
                                Color.argb(76, 0, 0, 0), // 30% 不透明
                                Color.argb(89, 0, 0, 0), // 35% 不透明
                                Color.TRANSPARENT,
                            ),
                            floatArrayOf(0f, 0.25f, 0.75f, 1f),
                            Shader.TileMode.CLAMP,
                        )
                        // The rectangle matches the gradient span exactly, so CLAMP never has to
                        // extend the colors beyond it.
                        canvas.drawRect(0f, maskY, WIDTH.toFloat(), 1050f, maskPaint)
                    }
                } else {
                    canvas.drawColor(ShareCardPaletteSolver.COLOR_PAPER_BG) // the ivory palette's paper
                }
            }
        }
    }

    /**
     * 模块 1: 模块化时间组件与日历信息区 (Header)
     */
    private fun drawModularHeader(
        canvas: Canvas,
        date: LocalDate,
        palette: ShareCardPaletteSolver.SharePalette,
        serifTypeface: Typeface,
        serifBoldTypeface: Typeface,
    ) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        // 定义模块绝对坐标原点，X=90, Y=235
        val headerX = MARGIN_X
        // 235 is the baseline of the day number, not its top; the 140px glyphs rise above it.
        val headerY = 235f

        // 绘制日期大数字
        val dayNumStr = date.dayOfMonth.toString()
        paint.typeface = serifBoldTypeface
        paint.textSize = 140f
        paint.color = palette.headingText
        if (palette.hasGlowShadow) {
            paint.setShadowLayer(8f, 0f, 3f, Color.argb(128, 0, 0, 0))
        }
        canvas.drawText(dayNumStr, headerX, headerY, paint)

        // 绘制 "yyyy.MM / EEE" 年月与星期
        val monthYearStr =
            date.format(DateTimeFormatter.ofPattern("yyyy.MM / EEE", Locale.ENGLISH)).uppercase()
        // The month line is formatted in English and uppercased whatever the device locale is; the
        // lunar line is drawn only when its formatter returns non-empty text.
        val lunarInfo = LunarCalendar.format(date)

        paint.typeface = serifTypeface
        paint.textSize = 22f
        paint.color = palette.secondaryText
        paint.letterSpacing = 0.05f

        if (palette.hasGlowShadow) {
            paint.setShadowLayer(5f, 0f, 2f, Color.argb(0x59, 0, 0, 0))
        }

        // 平移到数字右侧
        canvas.drawText(monthYearStr, headerX + 170f, headerY - 85f, paint)
        // Both side lines start at x=260, 170px right of the day number, with baselines at y=150
        // and y=184, so they stack within the number's height.
        if (lunarInfo.isNotEmpty()) {
            canvas.drawText(lunarInfo, headerX + 170f, headerY - 51f, paint)
        }

        // 绘制数字下方的细分隔线
        val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        dividerPaint.color =
            if (palette.isLightBackground) Color.argb(0x1F, 0x18, 0x17, 0x16) else Color.argb(
                0x24,
                0xF7,
                0xF3,
                0xE9,
            )
        dividerPaint.strokeWidth = 1f
        // The divider sits 65px below the number's baseline, at y=300, and spans x=90 to x=350.
        canvas.drawLine(headerX, headerY + 65f, headerX + 260f, headerY + 65f, dividerPaint)

        paint.letterSpacing = 0f
        paint.clearShadowLayer()
    }

    /**
     * 模块 2: 背景水印
     * 巨幅半透明双引号
     */
    private fun drawWatermark(
        canvas: Canvas,
        palette: ShareCardPaletteSolver.SharePalette,
        serifTypeface: Typeface,
    ) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.typeface = serifTypeface
        paint.textSize = 180f
        // A very low alpha keeps the mark faint; a dark tint is used on light palettes and a light
        // tint on dark ones. It is drawn at x=75, y=520, so it overlaps the start of the body
        // text, which begins at y=480.
        paint.color =
            if (palette.isLightBackground) Color.argb(0x0D, 0x18, 0x17, 0x16) else Color.argb(
                0x0F,
                0xF7,
                0xF3,
                0xE9,
            )

        // 水印并排版在偏左上位置
        canvas.drawText("“", MARGIN_X - 15f, 520f, paint)
    }

    /**
     * 模块 3: 核心正文摘录引用区
     * 按字数自适应字号与行高，并在正文下方右对齐绘制出处，返回该区块底部 Y。
     */
    private fun drawBody(
        canvas: Canvas,
        quoteEntry: WidgetDataStore.QuoteEntry,
        palette: ShareCardPaletteSolver.SharePalette,
        quoteTypeface: Typeface,
        serifTypeface: Typeface,
    ): Float {
        // Trimming first means leading and trailing whitespace affects neither the size chosen
        // from the length nor the layout.
        val quoteText = quoteEntry.text.trim()
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        paint.typeface = quoteTypeface
        paint.color = palette.primaryText

        // 按字数计算字号并代入设置
        val calculatedTextSize = calculateQuoteTextSize(quoteText.length)
        paint.textSize = calculatedTextSize

        if (palette.hasGlowShadow) {
            paint.setShadowLayer(8f, 0f, 3f, Color.argb(128, 0, 0, 0))
        }

        // 根据字号分档确定目标行高
        val targetLineHeight = when {
            // A 30-character quote gets 57.6px text with 96px lines, 60 characters about 48.9px
            // with 88px, and 80 characters 42px with 68px; 100 or more hits the 35px floor with
            // 56px lines.
            calculatedTextSize >= 55f -> 96f
            calculatedTextSize >= 48f -> 88f
            calculatedTextSize >= 40f -> 68f
            else -> 56f
        }

        val fontMetrics = paint.fontMetrics
        // This is the natural line height (descent minus the negative ascent) for this size and
        // typeface, so it changes with the custom font.
        val fontHeight = fontMetrics.descent - fontMetrics.ascent

        // 额外行距不得为负，用 coerceAtLeast 保护为非负数
        val dynamicSpacingAdd = (targetLineHeight - fontHeight).coerceAtLeast(0f)

        // spacingAdd raises each line to the target height; for example, a 70px font height under
        // a 96px target adds 26px. A font taller than its target adds nothing and keeps its
        // natural height. Lines wrap at the 900px content width, and with padding off the layout
        // height is just the stacked lines.
        val staticLayout =
            StaticLayout.Builder.obtain(quoteText, 0, quoteText.length, paint, CONTENT_WIDTH.toInt())
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setLineSpacing(dynamicSpacingAdd, 1f) // spacingAdd = targetLineHeight - fontHeight
                .setIncludePad(false)
                .build()

        // 绘制长文本主体从 Y = 480px 起步
        val textStartY = 480f
        // save, translate and restore draw the layout with its origin at (90, 480) and leave the
        // later draws in card coordinates.
        canvas.save()
        canvas.translate(MARGIN_X, textStartY)
        staticLayout.draw(canvas)
        canvas.restore()

        // nextY is the bottom edge of the body; it becomes the result unless an attribution line
        // is added below it.
        var nextY = textStartY + staticLayout.height

        // =========================================
        // 出处：拼合作者与书名号《作品》，两者均为空则不绘制
        // =========================================
        val author = quoteEntry.author.trim()
        // A null work becomes an empty string, so both fields go through the same emptiness
        // checks.
        val work = quoteEntry.work?.trim().orEmpty()

        var footerText = ""
        // Author A with work B gives 'A《B》', only A gives 'A', and only B gives '《B》'.
        if (author.isNotEmpty() && work.isNotEmpty()) {
            footerText = "$author《$work》"
        } else if (author.isNotEmpty()) {
            footerText = author
        } else if (work.isNotEmpty()) {
            footerText = "《$work》"
        }

        if (footerText.isNotEmpty()) {
            val dashDetails = "—— $footerText"

            // 出处位于正文底部 60px 下方排版，正文较短时固定在 765
            val signX = WIDTH - MARGIN_X // 用于右对齐
            // A body ending above y=680 puts the attribution at the fixed baseline 765; a longer
            // one places it 60px below the text, e.g. a body ending at 900 gives 960.
            val signY = if (nextY < 680f) 765f else nextY + 60f

            val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            footerPaint.typeface = serifTypeface
            footerPaint.textSize = 30f
            footerPaint.color = palette.secondaryText
            // Right alignment anchors the end of the text at x=990, so a long attribution grows
            // leftward.
            footerPaint.textAlign = Paint.Align.RIGHT
            footerPaint.letterSpacing = 0.08f
            if (palette.hasGlowShadow) {
                footerPaint.setShadowLayer(6f, 0f, 2f, Color.argb(0x59, 0, 0, 0))
            }

            canvas.drawText(dashDetails, signX, signY, footerPaint)
            // The reported bottom is the baseline plus the 30px text size, e.g. the fixed 765
            // baseline returns 795.
            nextY = signY + 30f // 返回最终高度
        }

        // Without an attribution, the body's own bottom is returned unchanged.
        return nextY
    }

    /**
     * 模块 4: “今日宜忌”样式
     * Quiet elegant editorial list
     */
    private fun drawYiJiSection(
        canvas: Canvas,
        payload: WidgetDataStore.DayPayload,
        palette: ShareCardPaletteSolver.SharePalette,
        serifTypeface: Typeface,
        serifBoldTypeface: Typeface,
        bodyBottomY: Float,
    ): Float {
        val yi = payload.yi.trim()
        val ji = payload.ji.trim()

        // With nothing to show, no paints are created and the input Y is passed straight through.
        if (yi.isEmpty() && ji.isEmpty()) {
            return bodyBottomY // 宜忌均为空时原样返回
        }

        // 正文较短时固定从 950 起排，否则跟随正文下方 60px，且不超过 1080
        val startY = if (bodyBottomY < 880f) 950f else (bodyBottomY + 60f).coerceAtMost(1080f)

        // The section starts at y=950 when the body ends above 880 (e.g. 795 gives 950); otherwise
        // it starts 60px below the body, capped at 1080, so 1000 gives 1060 and 1100 gives 1080.
        // Both rows stay well above the footer at 1316.
        val boxHeight = 44f
        val boxWidth = 44f
        val boxRadius = 6f

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        bgPaint.color = palette.tagBgColor
        bgPaint.style = Paint.Style.FILL

        val tagBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        tagBorderPaint.color = palette.tagBorderColor
        tagBorderPaint.style = Paint.Style.STROKE
        tagBorderPaint.strokeWidth = 1f

        val tagTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        tagTextPaint.typeface = serifBoldTypeface
        tagTextPaint.textSize = 24f
        tagTextPaint.color = palette.tagTextColor
        tagTextPaint.textAlign = Paint.Align.CENTER

        val itemTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        itemTextPaint.typeface = serifTypeface
        itemTextPaint.textSize = 32f
        itemTextPaint.color = palette.primaryText
        if (palette.hasGlowShadow) {
            itemTextPaint.setShadowLayer(6f, 0f, 2f, Color.argb(89, 0, 0, 0))
        }

        var currentY = startY

        // ==========================================
        // “宜/忌”小圆角矩形标签及其右侧文字
        // ==========================================

        // 展示：宜
        if (yi.isNotEmpty()) {
            // Each row's Y is the top edge of its tag; the Y only advances after a drawn row, so a
            // lone 忌 row takes the first slot.
            drawRow(
                boxWidth,
                canvas,
                boxRadius,
                bgPaint,
                palette,
                tagBorderPaint,
                tagTextPaint,
                itemTextPaint,
                "宜",
                yi,
                currentY,
            )
            // Rows advance by the 44px tag plus a 24px gap, e.g. 950 and then 1018.
            currentY += boxHeight + 24f
        }

        // 展示：忌
        if (ji.isNotEmpty()) {
            drawRow(
                boxWidth,
                canvas,
                boxRadius,
                bgPaint,
                palette,
                tagBorderPaint,
                tagTextPaint,
                itemTextPaint,
                "忌",
                ji,
                currentY,
            )
            currentY += boxHeight + 24f
        }

        // The returned Y is one 24px gap below the last drawn row.
        return currentY
    }

    /**
     * 绘制单行宜忌：圆角标签、可选 1px 描边及右侧正文
     */
    private fun drawRow(
        boxWidth: Float,
        canvas: Canvas,
        boxRadius: Float,
        bgPaint: Paint,
        palette: ShareCardPaletteSolver.SharePalette,
        tagBorderPaint: Paint,
        tagTextPaint: Paint,
        itemTextPaint: Paint,
        label: String,
        value: String,
        rowY: Float,
    ) {
        // The tag is a square with its top-left corner at (90, rowY); boxWidth sets both of its
        // sides.
        val rect = RectF(MARGIN_X, rowY, MARGIN_X + boxWidth, rowY + boxWidth)
        canvas.drawRoundRect(rect, boxRadius, boxRadius, bgPaint)

        // A transparent border color means no outline, so the stroke pass is skipped.
        if (palette.tagBorderColor != Color.TRANSPARENT) {
            canvas.drawRoundRect(rect, boxRadius, boxRadius, tagBorderPaint)
        }

        val textCenterY = rect.centerY()
        val fm = tagTextPaint.fontMetrics
        // Subtracting the mean of ascent (negative) and descent from the box center puts the
        // middle of the glyph box on the tag's center.
        val baseline = textCenterY - (fm.ascent + fm.descent) / 2

        canvas.drawText(label, rect.centerX(), baseline, tagTextPaint)

        // 绘制宜忌正文
        val fmItem = itemTextPaint.fontMetrics
        val valBaseline = textCenterY - (fmItem.ascent + fmItem.descent) / 2
        // The value starts 16px right of the tag, at x=150, on the same vertical center, and is
        // drawn as one line without wrapping.
        canvas.drawText(value, rect.right + 16f, valBaseline, itemTextPaint)
    }

    /**
     * 模块 5: 底部品牌图标及 Quote Of Day 署名区
     */
    private fun drawBrandFooter(
        canvas: Canvas,
        context: Context,
        palette: ShareCardPaletteSolver.SharePalette,
        serifTypeface: Typeface,
    ) {
        val brandName = "Quote Of Day"

        val brandPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        brandPaint.typeface = serifTypeface
        brandPaint.textSize = 22f
        brandPaint.color = palette.secondaryText
        brandPaint.letterSpacing = 0.08f
        if (palette.hasGlowShadow) {
            brandPaint.setShadowLayer(6f, 0f, 2f, Color.argb(0x59, 0, 0, 0))
        }

        // 绘制在底部右下角对齐部分
        val brandWidth = brandPaint.measureText(brandName)
        val rightX = WIDTH - MARGIN_X

        val iconSize = 44f
        val iconSpacing = 16f // 图标与文案之间的间距 (16px)
        // The text ends at x=990, with the 16px gap and the 44px icon to its left, so icon and
        // text are right-aligned together as one group.
        val iconX = rightX - brandWidth - iconSpacing - iconSize

        // 图标中心点与文案中心点对齐
        val centerY = 1338f
        // With a 44px icon, a top edge at 1316 puts the icon's center at 1338, the same center
        // used for the text baseline.
        val footerY = 1316f // 图标上边缘 Y

        drawAppIcon(canvas, context, iconX, footerY, iconSize, palette)

        val fmBrand = brandPaint.fontMetrics
        // The same centering formula as the yi/ji tags puts the middle of the text box on y=1338.
        val textBaseline = centerY - (fmBrand.ascent + fmBrand.descent) / 2
        canvas.drawText(brandName, rightX - brandWidth, textBaseline, brandPaint)
    }

    /**
     * 绘制 App 图标及其描边
     */
    private fun drawAppIcon(
        canvas: Canvas,
        context: Context,
        x: Float,
        y: Float,
        size: Float,
        palette: ShareCardPaletteSolver.SharePalette,
    ) {
        val rect = RectF(x, y, x + size, y + size)
        // drawn stays false on every failure path, and that triggers the fallback badge below.
        var drawn = false

        try {
            // getIdentifier returns 0 when no such mipmap exists, and then decoding is skipped.
            val resId = context.resources.getIdentifier("ic_launcher", "mipmap", context.packageName)
            if (resId != 0) {
                val iconBitmap = BitmapFactory.decodeResource(context.resources, resId)
                if (iconBitmap != null) {
                    val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
                    // 保证圆角裁切
                    val path = Path()
                    path.addRoundRect(rect, 10f, 10f, Path.Direction.CW)
                    canvas.save()
                    // Clipping to a rounded rectangle with a 10px radius rounds the icon's
                    // corners; restore removes the clip so later draws are unaffected.
                    canvas.clipPath(path)
                    // A null source rect scales the whole icon into the 44px square.
                    canvas.drawBitmap(iconBitmap, null, rect, paint)
                    canvas.restore()

                    // 绘制完成后立即释放图标位图
                    iconBitmap.recycle()
                    drawn = true
                }
            }
        } catch (e: Exception) {
            // 忽略图标读取异常，进入兜底
        }

        // 兜底绘制：深色圆角背景与引号
        if (!drawn) {
            // 背景填充：深黑背景
            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            bgPaint.color = Color.parseColor("#151515")
            canvas.drawRoundRect(rect, 10f, 10f, bgPaint)

            // 象牙白双引号符号
            val quotePaint = Paint(Paint.ANTI_ALIAS_FLAG)
            quotePaint.color = Color.parseColor("#FAF7F0") // 象牙白
            // The glyph is 65% of the badge size and its baseline sits 22% of the size below
            // center; at 44px that is 28.6px text, 9.68px below center.
            quotePaint.textSize = size * 0.65f
            quotePaint.typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
            quotePaint.textAlign = Paint.Align.CENTER
            canvas.drawText("“", rect.centerX(), rect.centerY() + size * 0.22f, quotePaint)
        }

        // 深色背景下加细描边
        if (!palette.isLightBackground) {
            // The outline is added on dark palettes whether the real icon or the fallback badge
            // was drawn.
            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            borderPaint.style = Paint.Style.STROKE
            borderPaint.strokeWidth = 1f
            borderPaint.color = Color.argb(38, 255, 255, 255)
            canvas.drawRoundRect(rect, 10f, 10f, borderPaint)
        }
    }

    /**
     * 按正文字数分段计算字号，最小 35px
     */
    fun calculateQuoteTextSize(charCount: Int): Float {
        // The segments meet at their boundaries (45 gives 54, 80 gives 42), so the size falls
        // steadily with length. It stays at 60 up to 20 characters, loses 6px over the next 25 and
        // 12px over the next 35, then 7px per 20 more until the 35px floor at 100. Zero or
        // negative counts take the first branch.
        return when {
            charCount <= 20 -> 60f
            charCount <= 45 -> 60f - ((charCount - 20) / 25f * 6f)
            charCount <= 80 -> 54f - ((charCount - 45) / 35f * 12f)
            else -> 42f - ((charCount - 80) / 20f * 7f)
        }.coerceAtLeast(35f)
    }

    /**
     * 加载单套壁纸底图
     */
    private fun loadThemeBitmap(context: Context, themeIndex: Int): Bitmap? {
        // Candidate paths are tried in order, and the first that opens and decodes is returned;
        // returning from inside use still closes the stream. A failed open or a null decode moves
        // on to the next path.
        ThemeAssets.paths(themeIndex, HomeFamily.LARGE).forEach { path ->
            try {
                context.assets.open(path).use { input ->
                    BitmapFactory.decodeStream(input)?.let { return it }
                }
            } catch (_: Exception) {
            }
        }
        return null
    }

    /**
     * 渲染用字体，命中 assets/fonts 缓存，未命中走系统 serif 兜底
     */
    private fun resolveTypeface(context: Context, fontFile: String?): Typeface {
        // A null or empty name skips the cache and uses the system serif.
        if (fontFile.isNullOrEmpty()) {
            return Typeface.create(Typeface.SERIF, Typeface.NORMAL)
        }
        // computeIfAbsent loads each name only once; a failed load also caches the serif fallback
        // under that name, so it is never retried on later calls.
        return typefaceCache.computeIfAbsent(fontFile) {
            runCatching { Typeface.createFromAsset(context.assets, "fonts/$fontFile") }
                .getOrElse { Typeface.create(Typeface.SERIF, Typeface.NORMAL) }
        }
    }

    /**
     * 居中中央裁切截取
     */
    private fun calculateCenterCropRect(srcW: Int, srcH: Int, dstW: Int, dstH: Int): Rect {
        val srcRatio = srcW.toFloat() / srcH.toFloat()
        val dstRatio = dstW.toFloat() / dstH.toFloat()
        // The card ratio is 0.75. A wider source keeps its full height and trims the sides:
        // 1920x1080 gives width 810 and left 555. A taller source keeps its full width and trims
        // top and bottom: 1000x2000 gives height 1333 and top 333.
        return if (srcRatio > dstRatio) {
            val targetW = (srcH * dstRatio).toInt()
            val left = (srcW - targetW) / 2
            Rect(left, 0, left + targetW, srcH)
        } else {
            val targetH = (srcW / dstRatio).toInt()
            val top = (srcH - targetH) / 2
            Rect(0, top, srcW, top + targetH)
        }
    }
}
