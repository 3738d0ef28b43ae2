/*
 * Drives MainActivity under Robolectric and Compose to check the history curtain, the month
 * calendar, the favourite toggle and saving a card image to the gallery. setUp runs
 * StandIn.startApp and letterSeen before each test. A test then launches the activity, or seeds
 * data first and then launches, and waits for today's card before tapping anything. StandIn's
 * onScreen, textOnScreen and waitFor match only nodes inside the root bounds, because off-screen
 * pages hold copies of the same labels. Dates come from the Asia/Shanghai zone, so the month title
 * and the favourite date are the same calendar day on any machine.
 */
package com.dalnerel.quoteofday

import android.provider.MediaStore
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import com.dalnerel.quoteofday.StandIn.onScreen
import com.dalnerel.quoteofday.StandIn.textOnScreen
import com.dalnerel.quoteofday.StandIn.waitFor
import com.dalnerel.quoteofday.StandIn.waitForCard
import com.dalnerel.quoteofday.components.MonthCalendar
import com.dalnerel.quoteofday.data.HistoryRecord
import com.dalnerel.quoteofday.data.HistoryStore
import com.dalnerel.quoteofday.data.OracleFiles
import com.dalnerel.quoteofday.network.DayPayloadSync
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 7 to 9: the history curtain and calendar, the favourite and the save-card overlay. */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
class HistoryTest {
    // The app's effects then resume on the main thread under the test clock, as in the app.
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    /**
     * Fixed to the Asia/Shanghai zone rather than the JVM default, so the expected date does not
     * depend on the machine's zone.
     */
    private val today = LocalDate.now(ZoneId.of("Asia/Shanghai"))
    /**
     * The month title as text, e.g. "3月" for March; the tests check it with textOnScreen because
     * the node exists before the reveal but lies above the screen.
     */
    private val month = "${today.monthValue}月"

    /**
     * Runs before every launch, so each test starts with fresh singletons, the startup provider in
     * place and the first-launch letter marked as seen.
     */
    @Before
    fun setUp() {
        StandIn.startApp()
        StandIn.letterSeen()
    }

    private fun launch() {
        // Every caller waits for today's card here, so later taps find the home page ready.
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitForCard()
    }

    /**
     * Finds the day cell by its full accessibility label, e.g. "2026年3月15日星期日" for 15 March 2026,
     * so the tap hits exactly one date.
     */
    private fun tapDay(date: LocalDate) = compose.onScreen(MonthCalendar.accessibilityLabel(date)).performClick()

    @Test
    fun buttonOpensHistoryWhereArrowsAndDaysNavigate() {
        // Day 3 of the previous month, so earlier.plusDays(1) is day 4 of that same month and
        // never crosses into the next one.
        val earlier = today.minusMonths(1).withDayOfMonth(3)
        // Today's pack and a record a month back are both in the history before the start.
        runBlocking {
            // Seeded before launch, so the history file already holds today's pack and the
            // month-old record when the app first reads it.
            DayPayloadSync.syncToday(StandIn.context)
            HistoryStore.adopt(
                OracleFiles.historyFile(StandIn.context),
                HistoryRecord(earlier, "温故而知新。", "孔子", "论语", "温习", "遗忘", null, "free", updatedAt = Instant.now()),
            )
        }
        launch()
        assertFalse(compose.textOnScreen(month))
        compose.onScreen("往期").performClick()
        compose.waitUntil(10_000) { compose.textOnScreen(month) }
        // Polls until the previous-month arrow is enabled instead of clicking at once; runCatching
        // turns a failed assertion into false so waitUntil keeps trying.
        compose.waitUntil(10_000) { runCatching { compose.onScreen("上个月").assertIsEnabled() }.isSuccess }
        compose.onScreen("上个月").performClick()
        compose.waitUntil(10_000) { compose.textOnScreen("${earlier.monthValue}月") }
        // The day after the seeded record has no entry, so the empty-day text must appear.
        tapDay(earlier.plusDays(1))
        compose.waitUntil(10_000) { compose.textOnScreen("这天还没有日签") }
        tapDay(earlier)
        // Tapping the seeded day shows its day label, and the empty-day text must then be gone.
        compose.waitUntil(10_000) { compose.textOnScreen(MonthCalendar.dayLabel(earlier)) }
        assertFalse(compose.textOnScreen("这天还没有日签"))
        compose.onScreen("今天").performClick()
        // The previous month's number always differs from today's, so its title leaving the screen
        // shows the calendar went back to the current month.
        compose.waitUntil(10_000) { !compose.textOnScreen("${earlier.monthValue}月") }
    }

    @Test
    fun verticalDragRevealsHistory() {
        launch()
        // A downward drag over the root, from the vertical centre to the bottom edge.
        compose.onRoot().performTouchInput { swipeDown(startY = centerY, endY = bottom) }
        compose.waitUntil(10_000) { compose.textOnScreen(month) }
    }

    @Test
    fun bookmarkTogglesTodaysFavourite() {
        launch()
        compose.onScreen("收藏").performClick()
        // Waits for both the toast and the button's new label, so the toggle has finished before
        // the history file is read.
        compose.waitFor("已收藏")
        compose.waitFor("取消收藏")
        assertTrue(HistoryStore.isFavorite(OracleFiles.historyFile(StandIn.context), today))
        compose.onScreen("取消收藏").performClick()
        compose.waitFor("已取消收藏")
        assertFalse(HistoryStore.isFavorite(OracleFiles.historyFile(StandIn.context), today))
    }

    @Test
    fun saveWritesThePngThroughMediaStore() {
        // Robolectric's resolver has no media provider: the stream of the first inserted row stands in.
        val png = java.io.ByteArrayOutputStream()
        // The shadow resolver hands png to the app when it opens an output stream on row 1 of the
        // images collection.
        shadowOf(StandIn.context.contentResolver)
            .registerOutputStream(android.net.Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/1"), png)
        launch()
        compose.onScreen("保存到相册").performClick()
        // Waits up to 20 seconds for the preview node, then taps the node showing "Quote of the
        // day".
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("社交卡片预览").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Quote of the day").performClick()
        compose.waitFor("已保存到相册")
        // single() fails the test if the app inserted no row or more than one.
        val insert = shadowOf(StandIn.context.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("Pictures/Quote Of Day", insert.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // A PNG file starts with byte 0x89 followed by the ASCII letters PNG, so bytes 1 to 3 are
        // compared.
        assertEquals("PNG", String(png.toByteArray(), 1, 3, Charsets.US_ASCII))
    }

    @Test
    fun saveOnADayWithNoPackToasts() {
        // No server: today has no pack.
        System.setProperty(StandIn.SERVER, "http://127.0.0.1:1")
        // No waitForCard here because no card appears; the test waits for the empty-state text
        // instead.
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitFor("新一日的词句与宜忌尚在斟酌", substring = true)
        compose.onScreen("保存到相册").performClick()
        compose.waitFor("今天还没有日签，稍后再试")
    }
}
