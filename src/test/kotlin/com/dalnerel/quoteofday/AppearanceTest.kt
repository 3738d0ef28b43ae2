/*
 * Robolectric UI tests for the home page's appearance controls, for free and Plus users: the bold
 * and glow chips, the theme strip and the card swipe, and mood selection. setUp starts the app and
 * marks the letter as seen. Each test may switch to Plus or write today's payload before
 * launching, taps controls by their on-screen label, then checks what was saved in the widget
 * config. A locked feature is detected when the Plus screen's 激活码 text appears.
 */
package com.dalnerel.quoteofday

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import com.dalnerel.quoteofday.StandIn.onScreen
import com.dalnerel.quoteofday.StandIn.shownCard
import com.dalnerel.quoteofday.StandIn.waitFor
import com.dalnerel.quoteofday.StandIn.waitForCard
import com.dalnerel.quoteofday.card.CardAppearanceFactory
import com.dalnerel.quoteofday.data.OracleFiles
import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.widget.WidgetDataStore
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 4 to 6: appearance chips, themes and moods, free and Plus. */
@RunWith(RobolectricTestRunner::class)
class AppearanceTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        StandIn.startApp()
        StandIn.letterSeen()
    }

    /**
     * Loads the config fresh on each call, so waitUntil loops see values saved after the tap.
     */
    private fun config() = WidgetDataStore.loadConfig(StandIn.context)

    /**
     * waitForCard returns the quote text shown on the card. The swipe test uses it to find the
     * card node.
     */
    private fun launch(): String {
        ActivityScenario.launch(MainActivity::class.java)
        return compose.waitForCard()
    }

    private fun tap(label: String) = compose.onScreen(label).performClick()

    @Test
    fun freeUsersLockedChipOpensPlus() {
        launch()
        tap("加粗")
        compose.waitFor("激活码")
        // A locked tap must not store bold.
        assertEquals(false, config().globalAppearance.isBold)
    }

    @Test
    fun plusEditIsSavedAndGlowIsRefusedOnALightTheme() {
        StandIn.plusUser()
        launch()
        tap("加粗")
        // Polls because the save may land after the tap returns.
        compose.waitUntil(10_000) { config().globalAppearance.isBold }
        tap("发光")
        // Glow is refused with a notice on the default light theme, and isGlow stays false.
        compose.waitFor("光影效果适用于深色背景")
        assertEquals(false, config().globalAppearance.isGlow)
    }

    @Test
    fun freeUsersSeeNoThemeStrip() {
        launch()
        // Free users get no node whose description contains 主题, so no strip is drawn.
        assertTrue(compose.onAllNodesWithContentDescription("主题", substring = true).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun plusThemeStripAndVerticalSwipeStepTheTheme() {
        StandIn.plusUser()
        val quote = launch()
        // Waiting for chip 3 makes sure the strip has been composed before the card is swiped.
        compose.waitFor("主题 3")
        // An upward swipe on the card steps to the next theme of the large size, 0 to 3.
        compose.shownCard(quote).performTouchInput { swipeUp() }
        compose.waitUntil(10_000) { CardAppearanceFactory.themeIndex(config(), HomeFamily.LARGE) == 3 }
        // Tapping a strip chip selects that theme index directly, not by stepping.
        tap("主题 4")
        compose.waitUntil(10_000) { CardAppearanceFactory.themeIndex(config(), HomeFamily.LARGE) == 4 }
    }

    @Test
    fun moodNeedsPlusAndAPlusPack() {
        launch()
        tap("松弛")
        compose.waitFor("激活码")
    }

    @Test
    fun plusMoodOnAFreePackToasts() {
        StandIn.plusUser()
        launch()
        tap("松弛")
        compose.waitFor("准备中，请稍后")
        // The default payload offers no moods, so the Plus tap shows a notice and selectedMood
        // stays null.
        assertEquals(null, config().selectedMood)
    }

    @Test
    fun plusMoodOnAPlusPackIsSet() {
        StandIn.plusUser()
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai"))
        // Writes a plus-tier payload dated today in Shanghai time, with a relaxed entry under
        // moods, so the 松弛 chip has a quote to select.
        OracleFiles.payloadFile(StandIn.context).writeText(
            """{"date":"$today","tier":"plus","quote":{"text":"日日是好日。","author":"云门"},
            "moods":{"relaxed":{"text":"行到水穷处，坐看云起时。","author":"王维"}},"yi":"散步","ji":"匆忙"}""",
        )
        launch()
        tap("松弛")
        compose.waitUntil(10_000) { config().selectedMood == "relaxed" }
    }
}
