package com.dalnerel.quoteofday

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.dalnerel.quoteofday.StandIn.shownCard
import com.dalnerel.quoteofday.StandIn.waitFor
import com.dalnerel.quoteofday.StandIn.waitForCard
import com.dalnerel.quoteofday.widget.WidgetDataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1 to 3: the start, the widget deep link (at start and while open) and the size pager. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        StandIn.startApp()
        StandIn.letterSeen()
    }

    /**
     * A null family leaves the extra out of the intent entirely, so the activity sees no size at
     * all.
     */
    private fun launch(family: String? = null) = ActivityScenario.launch<MainActivity>(
        Intent(StandIn.context, MainActivity::class.java).apply {
            family?.let { putExtra("com.dalnerel.quoteofday.extra_family", it) }
        },
    )

    /**
     * Width over height of the middle card's bounds; e.g. a card 360 wide and 170 high gives about
     * 2.1.
     */
    private fun shownCardRatio(quote: String) = compose.shownCard(quote).fetchSemanticsNode().boundsInRoot.let { it.width / it.height }

    @Test
    fun startRegistersFetchesAndShowsTodaysCard() {
        launch()
        val quote = compose.waitForCard()
        // !! fails the test if the fetch saved no payload.
        val payload = WidgetDataStore.loadTodayPayload(StandIn.context)!!
        assertEquals(payload.quote.text, quote)
        val device = StandIn.config().getString("device_id")
        val log = StandIn.log()
        // Each of the three calls must appear in the server log tagged with the device_id from the
        // config, so all three were made as the same device.
        for (call in listOf("POST /v1/android/register", "GET /v1/day", "POST /v1/day")) {
            assertTrue(call, log.contains("$call device=$device"))
        }
    }

    @Test
    fun withNoPackTheEmptyStateShows() {
        System.setProperty(StandIn.SERVER, "http://127.0.0.1:1")
        launch()
        compose.waitFor("新一日的词句与宜忌尚在斟酌", substring = true)
    }

    @Test
    fun deepLinkOpensThatSizeAndSwipingChangesIt() {
        launch("medium")
        val quote = compose.waitForCard()
        // medium opens the wide card; a left swipe moves the pager to a card whose ratio falls
        // under 1.2.
        assertTrue(shownCardRatio(quote) > 1.8f)
        compose.shownCard(quote).performTouchInput { swipeLeft() }
        compose.waitUntil(10_000) { shownCardRatio(quote) < 1.2f }
    }

    @Test
    fun widgetTapWhileOpenMovesThePagerToThatSize() {
        val scenario = launch("small")
        val quote = compose.waitForCard()
        assertTrue(shownCardRatio(quote) in 0.8f..1.2f)
        // The widget's PendingIntent (SINGLE_TOP | CLEAR_TOP) reaches the open activity as a new intent.
        val tap = { family: String ->
            scenario.onActivity {
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it,
                    Intent(it, MainActivity::class.java).putExtra("com.dalnerel.quoteofday.extra_family", family))
            }
        }
        tap("medium")
        // Until the pager has moved, no card may lie in the middle.
        compose.waitUntil(10_000) { runCatching { shownCardRatio(quote) > 1.8f }.getOrDefault(false) }
        // huge is not a known family, so the pager must stay on the wide medium card; waitForIdle
        // lets any movement settle before the check.
        tap("huge")
        compose.waitForIdle()
        assertTrue(shownCardRatio(quote) > 1.8f)
    }

    @Test
    fun unknownDeepLinkKeepsTheDefaultSize() {
        // An unknown family at launch falls back to the default size instead of failing the start.
        launch("huge")
        val quote = compose.waitForCard()
        // The large card: about as tall as wide, and wider than half the screen (the small one is not).
        assertTrue(shownCardRatio(quote) in 0.8f..1.2f)
        assertTrue(compose.shownCard(quote).fetchSemanticsNode().boundsInRoot.width > compose.onRoot().fetchSemanticsNode().size.width / 2f)
    }
}
