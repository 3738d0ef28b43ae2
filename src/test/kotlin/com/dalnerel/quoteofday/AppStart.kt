package com.dalnerel.quoteofday

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app the way a phone's launcher does, against the stand-in server, waits for today's
 * card on the home page, prints the texts on screen and writes target/app-start.png.
 * Not part of the test run: `mvn -B test -Dtest=AppStart` (see README).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StandIn.startApp()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.dalnerel.quoteofday", MainActivity::class.java.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        compose.waitUntil(60_000) {
            compose.onAllNodesWithContentDescription("", substring = true).fetchSemanticsNodes()
                .any { node -> node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.endsWith("。") } }
        }
        // The first launch shows the letter over the home page; close it as a person would.
        compose.onAllNodesWithContentDescription("关闭").fetchSemanticsNodes().firstOrNull()?.let {
            compose.onAllNodesWithContentDescription("关闭")[0].performClick()
            compose.waitForIdle()
        }
        val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
        // What lies inside the window: the history page waits above it until revealed.
        fun walk(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            (if (node.boundsInRoot.bottom <= 0f || node.boundsInRoot.top >= root.size.height) emptyList()
            else listOfNotNull(
                node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
                node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
            )) + node.children.flatMap(::walk)
        walk(root).filter { it.isNotBlank() }.distinct().forEach { println("SCREEN $it") }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT target/app-start.png ${view.width}x${view.height}")
    }
}
