package com.dalnerel.quoteofday

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = StandIn.startApp()

    @Test
    fun startShowsTodaysQuote() {
        ActivityScenario.launch(MainActivity::class.java)
        runCatching { compose.waitUntil(20_000) { false } }
        println("TREE " + compose.onRoot(useUnmergedTree = true).printToString())
        val ctx = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        ctx.filesDir.walk().forEach { println("FILE " + it + " " + it.length()) }
        compose.waitUntil(30_000) {
            compose.onAllNodesWithContentDescription("。", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
