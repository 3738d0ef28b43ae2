/*
 * Robolectric UI tests for the about part of settings: the first-launch letter and its copyable
 * text, markdown export of the history, sending diagnostics, and the update row. setUp calls
 * StandIn.startApp before every test. The settings tests mark the letter as seen first, so the
 * home card appears, then the settings list. The picker and browser requests are inspected and
 * answered through Robolectric's activity shadows, and clipboard, files and streams are checked
 * directly afterwards.
 */
package com.dalnerel.quoteofday

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.dalnerel.quoteofday.StandIn.onScreen
import com.dalnerel.quoteofday.StandIn.waitFor
import com.dalnerel.quoteofday.StandIn.waitForCard
import com.dalnerel.quoteofday.data.ConfigStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 14 to 17: the letter, history export, diagnostics and the update check. */
@RunWith(RobolectricTestRunner::class)
class AboutTest {
    /**
     * This is an empty compose rule: each test launches MainActivity itself through
     * ActivityScenario, and the rule attaches to whatever is shown.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = StandIn.startApp()

    private fun tapText(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Waits for the home card before tapping 设置, then waits for the reminder row, so later tapText
     * calls find a settings list that is already composed. The scenario is returned so that tests
     * can reach the activity's shadow.
     */
    private fun openSettings(): ActivityScenario<MainActivity> {
        StandIn.letterSeen()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForCard()
        compose.onScreen("设置").performClick()
        compose.waitFor("每日提醒")
        return scenario
    }

    @Test
    fun letterShowsOnceAndCopiesATarget() {
        // letterSeen is not called here, so the first launch shows the letter.
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitFor("写给初次相遇的你")
        // The copy target is a link span inside the paragraph: tap where the layout put it.
        val paragraph = compose.onNodeWithText("qod_support", substring = true).performScrollTo()
        // GetTextLayoutResult fills the list with the paragraph's layout. The character two places
        // into the target word lies inside the link span, and the tap goes to the centre of its
        // box.
        val layouts = mutableListOf<TextLayoutResult>()
        paragraph.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        val at = layouts[0].getBoundingBox(layouts[0].layoutInput.text.text.indexOf("qod_support") + 2).center
        paragraph.performTouchInput { click(at) }
        compose.waitFor("已复制")
        val clip = StandIn.context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("qod_support", clip.getItemAt(0).text.toString())
        compose.onNodeWithContentDescription("关闭").performClick()
        // Closing the letter must store the shown flag. The flag may be written asynchronously, so
        // the test polls for up to 10 seconds.
        compose.waitUntil(10_000) { ConfigStore.firstLaunchLetterShown(StandIn.context) }
    }

    @Test
    fun aboutOpensTheLetterAgain() {
        openSettings()
        tapText("关于软件")
        compose.waitFor("写给初次相遇的你")
    }

    @Test
    fun exportWritesTheHistoryAsMarkdown() {
        val scenario = openSettings()
        tapText("导出记录")
        // The document the picker hands back; Robolectric's resolver gives its stream.
        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aexport.md")
        val out = java.io.ByteArrayOutputStream()
        shadowOf(StandIn.context.contentResolver).registerOutputStream(document, out)
        // Polls until the app has launched a create-document request for a result, which means the
        // tap has been handled.
        compose.waitUntil(10_000) {
            var asked: Intent? = null
            scenario.onActivity { asked = shadowOf(it).peekNextStartedActivityForResult()?.intent }
            asked?.action == Intent.ACTION_CREATE_DOCUMENT
        }
        // Checks the request's MIME type, then answers it with RESULT_OK and the registered uri,
        // as if the user had picked that document.
        scenario.onActivity {
            val request = shadowOf(it).peekNextStartedActivityForResult()
            assertEquals("text/markdown", request.intent.type)
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
        }
        compose.waitFor("已导出记录")
        val markdown = out.toString(Charsets.UTF_8.name())
        assertTrue(markdown.startsWith("# 日签记录"))
        // The export must contain today's quote text, as loaded from WidgetDataStore.
        assertTrue(markdown.contains(com.dalnerel.quoteofday.widget.WidgetDataStore.loadTodayPayload(StandIn.context)!!.quote.text))
    }

    @Test
    fun diagnosticsUploadAZipTheStandInStores() {
        openSettings()
        tapText("发送诊断信息")
        compose.waitFor("已发送诊断信息")
        // The newest file in the diagnostics folder under StandIn.dataDir is taken to be the
        // upload just made. Its entry names are listed, and env.json must be among them.
        val zip = File(StandIn.dataDir, "diagnostics").listFiles()!!.maxBy { it.lastModified() }
        val entries = java.util.zip.ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        assertTrue(entries.toString(), "env.json" in entries)
    }

    @Test
    fun updateRowShowsTheStandInsNewerVersionAndOpensIt() {
        val scenario = openSettings()
        // The 有新版本 label appears only once the update check has answered, so the test waits for it
        // before tapping the row.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("有新版本").fetchSemanticsNodes().isNotEmpty() }
        tapText("检查更新")
        // The url the row must open is read from stubs/app-latest.json and compared with the data
        // of the VIEW intent the activity started.
        val latest = org.json.JSONObject(File("stubs/app-latest.json").readText())
        scenario.onActivity {
            val opened = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(latest.getString("url"), opened.dataString)
        }
    }
}
