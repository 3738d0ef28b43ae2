/*
 * Plain Robolectric tests of the rules beneath the card and share features, with no composed UI.
 * They cover layout sizing and poetic line breaks, adaptive text colour, mood-pill placement, the
 * theme catalogue and asset paths, and the order of gallery export calls. They also cover lunar
 * dates, the share card's fallback background and the history JSON round trip. Each test calls the
 * rule's object directly and checks its output, or, for export, the calls recorded on a fake sink.
 */
package com.dalnerel.quoteofday

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import com.dalnerel.quoteofday.card.AdaptiveTextColor
import com.dalnerel.quoteofday.card.CardAppearance
import com.dalnerel.quoteofday.card.CardExporter
import com.dalnerel.quoteofday.card.CardLayoutSolver
import com.dalnerel.quoteofday.card.CardRenderer
import com.dalnerel.quoteofday.card.CardTextContent
import com.dalnerel.quoteofday.card.CardTextRole
import com.dalnerel.quoteofday.card.Family
import com.dalnerel.quoteofday.card.GallerySink
import com.dalnerel.quoteofday.card.Rgb
import com.dalnerel.quoteofday.card.SaveResult
import com.dalnerel.quoteofday.card.ThemeAssets
import com.dalnerel.quoteofday.card.ThemeCatalog
import com.dalnerel.quoteofday.data.HistoryRecord
import com.dalnerel.quoteofday.data.HistoryRecordJson
import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.share.LunarCalendar
import com.dalnerel.quoteofday.share.ShareCardRenderer
import com.dalnerel.quoteofday.share.ShareCardStyle
import com.dalnerel.quoteofday.widget.WidgetDataStore
import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The card, theme, share-card and history-file rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class CardRulesTest {
    /**
     * A shared sample of quote, author, work and two almanac lines used by the layout test.
     */
    private val content = CardTextContent("春眠不觉晓。", "孟浩然", "春晓", "读书", "熬夜")

    /**
     * Lays out a medium card in a 676 by 316 px box at scale 2, that is 338 by 158 doubled. It
     * returns the size chosen for the quote run, or null when no size fits.
     */
    private fun quoteSize(text: String): Float? = CardLayoutSolver.layout(
        CardAppearance(Family.MEDIUM), CardTextContent(text, "孟浩然", "春晓", "读书", "熬夜"),
        Typeface.SERIF, Typeface.SERIF, 338f * 2, 158f * 2, 2f,
    )?.runs?.first { it.role == CardTextRole.QUOTE }?.block?.sizePx

    @Test
    fun layoutTakesTheLargestFittingSizeAndPoeticBreaksSplitAtCuts() {
        // A short line fits at the top step of the medium type scale, doubled for the scale of 2.
        assertEquals(CardLayoutSolver.typeScale(Family.MEDIUM).first() * 2, quoteSize(content.quote))
        val long = "行到水穷处，坐看云起时。".repeat(10)
        assertTrue(quoteSize(long)!! < CardLayoutSolver.typeScale(Family.MEDIUM).first() * 2)
        // Two thousand characters fit at no size, so layout returns null instead of shrinking
        // further.
        assertNull(quoteSize("字".repeat(2000)))
        assertEquals("春眠不觉晓，\n处处闻啼鸟。", CardLayoutSolver.withPoeticBreaks("春眠不觉晓，处处闻啼鸟。"))
        // The break goes after the closing bracket that follows the comma, not between the comma
        // and the bracket.
        assertEquals("「甲，」\n乙", CardLayoutSolver.withPoeticBreaks("「甲，」乙"))
    }

    @Test
    fun adaptiveTextColorKeepsContrastAndHonoursFixedAndEmptySamples() {
        val white = Rgb.of(Color.WHITE)
        val black = Rgb.of(Color.BLACK)
        // With no samples, the assessment is NoSamples, and a fixed colour passed in is returned
        // as is.
        assertEquals(AdaptiveTextColor.Assessment.NoSamples, AdaptiveTextColor.solve(emptyList(), white).assessment)
        assertEquals(black, AdaptiveTextColor.solve(emptyList(), white, fixed = black).color)
        // Two near-black samples. The colour solved from black must reach a contrast of at least
        // 4.5 against the lighter sample, the WCAG AA level for body text.
        val dark = AdaptiveTextColor.samples(listOf(Rgb.of(0xFF101418.toInt()), Rgb.of(0xFF1C2024.toInt())))
        val chosen = AdaptiveTextColor.solve(dark, black)
        assertTrue(AdaptiveTextColor.contrast(chosen.color, Rgb.of(0xFF1C2024.toInt())) >= 4.5)
        // Forcing black onto dark samples keeps black, but the assessment reports that it needs
        // support.
        val forced = AdaptiveTextColor.solve(dark, black, fixed = black)
        assertEquals(black, forced.color)
        assertTrue(forced.assessment is AdaptiveTextColor.Assessment.NeedsSupport)
    }

    @Test
    fun moodPillsOfTheFirstAndLastColumnSitAsFarFromTheirEdges() {
        val payload = WidgetDataStore.DayPayload("2026-02-17", "plus", WidgetDataStore.QuoteEntry("春眠不觉晓。", "孟浩然", "春晓"), emptyMap(), "读书", "熬夜")
        // Renders a 338 by 354 large card. The non-null assertion fails the test if rendering
        // returns null.
        fun card(mood: String?) = CardRenderer.render(StandIn.context, CardAppearance(Family.LARGE, mood = mood), payload, 338, 354)!!
        val plain = card(null)
        fun pillColumns(mood: String): List<Int> {
            val selected = card(mood)
            // Keeps every column in which any pixel differs from the card with no mood. That set
            // is the selected pill's horizontal footprint.
            return (0 until plain.width).filter { x -> (0 until plain.height).any { y -> selected.getPixel(x, y) != plain.getPixel(x, y) } }
        }
        val first = pillColumns("relaxed")
        val last = pillColumns("focused")
        // The gap from the left edge to the first pill and the gap from the last pill to the right
        // edge, at width minus 1 minus its last column, must agree within 2 px.
        assertEquals(first.first().toFloat(), (plain.width - 1 - last.last()).toFloat(), 2f)
    }

    @Test
    fun themeCatalogGatesPlusRestrictsSizesAndWraps() {
        // Without Plus, the large size offers only theme 0.
        assertEquals(listOf(0), ThemeCatalog.themesForSize(HomeFamily.LARGE, plusActive = false))
        val large = ThemeCatalog.themesForSize(HomeFamily.LARGE, plusActive = true)
        // Themes 8, 17, 28 and 32 are left out at the large size, while 8 is still offered at the
        // small size.
        assertTrue(8 !in large && 17 !in large && 28 !in large && 32 !in large)
        assertTrue(8 in ThemeCatalog.themesForSize(HomeFamily.SMALL, plusActive = true))
        // An index not offered for the size falls back to the first theme that is allowed.
        assertEquals(large.first(), ThemeCatalog.themeFor(8, HomeFamily.LARGE))
        // step wraps from the last theme to the first and back, and a step of 0 returns null.
        assertEquals(large.first(), ThemeCatalog.step(large.last(), 1, HomeFamily.LARGE))
        assertEquals(large.last(), ThemeCatalog.step(large.first(), -1, HomeFamily.LARGE))
        assertNull(ThemeCatalog.step(3, 0, HomeFamily.LARGE))
        // The large size asks for its own asset first, then the generic one. Theme 22 has a single
        // jpg path, and theme 0 has no art.
        assertEquals(listOf("themes/Theme03Large.png", "themes/Theme03.png"), ThemeAssets.paths(3, HomeFamily.LARGE))
        assertEquals(listOf("themes/Theme22.jpg"), ThemeAssets.paths(22, HomeFamily.SMALL))
        assertEquals(emptyList<String>(), ThemeAssets.paths(0, HomeFamily.MEDIUM))
    }

    /**
     * Records each sink call in order. insertPending returns the given uri, where null simulates a
     * failed insert, and write returns the given success flag.
     */
    private class FakeSink(val uri: String?, val writes: Boolean) : GallerySink {
        val calls = mutableListOf<String>()
        override fun insertPending(name: String) = uri.also { calls += "insert $name" }
        override fun write(uri: String) = writes.also { calls += "write" }
        override fun publish(uri: String) { calls += "publish" }
        override fun discard(uri: String) { calls += "discard" }
    }

    @Test
    fun exporterPublishesOnlyACompleteWrite() {
        val none = FakeSink(null, true)
        // With no uri, export fails right after the insert and has nothing to discard. The name is
        // built from the number passed in, here 1700.
        assertTrue(CardExporter.export(none, 1700) is SaveResult.Failed)
        assertEquals(listOf("insert QuoteOfDay-1700.png"), none.calls)
        val broken = FakeSink("content://x/1", false)
        // A failed write discards the pending entry and never publishes it.
        assertTrue(CardExporter.export(broken, 1700) is SaveResult.Failed)
        assertEquals(listOf("insert QuoteOfDay-1700.png", "write", "discard"), broken.calls)
        val ok = FakeSink("content://x/1", true)
        // Only a complete write is published.
        assertEquals(SaveResult.Saved, CardExporter.export(ok, 1700))
        assertEquals(listOf("insert QuoteOfDay-1700.png", "write", "publish"), ok.calls)
    }

    @Test
    fun lunarDatesMatchThePublishedTable() {
        // 2026-02-17 is the first day of the first month, and 2025-07-25 is the first day of a
        // leap sixth month.
        assertEquals("农历正月初一", LunarCalendar.format(LocalDate.of(2026, 2, 17)))
        assertEquals("农历八月十五", LunarCalendar.format(LocalDate.of(2025, 10, 6)))
        assertEquals("农历闰六月初一", LunarCalendar.format(LocalDate.of(2025, 7, 25)))
    }

    @Test
    fun themeAdaptiveCardWithoutArtIsLightUnderItsDarkInk() {
        val payload = WidgetDataStore.DayPayload("2026-02-17", "free", WidgetDataStore.QuoteEntry("春眠不觉晓。", "孟浩然", "春晓"), emptyMap(), "读书", "熬夜")
        // Theme 0 has no art, so the card must fall back to a light ground. The pixel 4 px in from
        // the bottom-left corner needs a relative luminance above 0.8.
        val card = ShareCardRenderer.render(StandIn.context, payload, ShareCardStyle.THEME_ADAPTIVE, themeIndex = 0)
        val corner = Rgb.of(card.getPixel(4, card.height - 4))
        assertTrue(corner.relativeLuminance > 0.8)
        // Frees the bitmap's pixel memory once the check is done.
        card.recycle()
    }

    @Test
    fun historyFileRoundTripsAndRejectsMalformedText() {
        val records = listOf(
            HistoryRecord(LocalDate.of(2026, 5, 6), "学而时习之。", "孔子", null, "温习", "懈怠", "calm", "plus", true, Instant.parse("2026-05-06T01:02:03Z")),
        )
        // A record with null work, mood calm and favourite true must survive encoding then
        // decoding unchanged.
        assertEquals(records, HistoryRecordJson.decode(HistoryRecordJson.encode(1, records)))
        // Month 13 fails date parsing, which discards the list. Text that is not JSON also yields
        // null.
        assertNull(HistoryRecordJson.decode("{\"records\": [{\"date\": \"2026-13-40\"}]}"))
        assertNull(HistoryRecordJson.decode("not json"))
    }
}
