/*
 * Opens the settings screen from the home page under Robolectric and drives its switches, the
 * reminder time wheel, the anniversary editor and the Plus screen. Each change is checked in the
 * config file, ConfigStore, AnniversaryStore, or Robolectric's shadow alarm manager and clipboard.
 * openSettings waits for today's card and then for the reminder row before returning, so a test
 * can tap rows at once. Permissions are granted through the shadow application before the switch
 * that needs them is tapped. plusUser runs before openSettings for the Plus user.
 */
package com.dalnerel.quoteofday

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.dalnerel.quoteofday.StandIn.onScreen
import com.dalnerel.quoteofday.StandIn.waitFor
import com.dalnerel.quoteofday.StandIn.waitForCard
import com.dalnerel.quoteofday.data.AnniversaryStore
import com.dalnerel.quoteofday.data.ConfigStore
import java.time.Instant
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 10 to 13 and 18 from the settings screen: switches, reminder, anniversaries and the Plus screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        StandIn.startApp()
        StandIn.letterSeen()
    }

    /**
     * Returns the scenario so a test can reach the activity itself, e.g. to press back.
     */
    private fun openSettings(): ActivityScenario<MainActivity> {
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForCard()
        compose.onScreen("设置").performClick()
        compose.waitFor("每日提醒")
        return scenario
    }

    /**
     * onNodeWithText fails when the text matches no node or several nodes, so labels tapped this
     * way must be unique on screen.
     */
    private fun tapText(text: String) = compose.onNodeWithText(text).performClick()

    private fun grant(permission: String) = shadowOf(StandIn.context as Application).grantPermissions(permission)

    @Test
    fun settingsOpenAndCloseAndThePerSizeSwitchSetsTheScope() {
        val scenario = openSettings()
        tapText("各尺寸独立设置")
        // The switch's effect is read from the saved config file; the wait polls because the write
        // completes after the click.
        compose.waitUntil(10_000) { StandIn.config().optString("appearance_scope") == "per_size" }
        // Closes settings once with the close button and once with system back, each time waiting
        // until the reminder row has left the tree.
        compose.onNodeWithContentDescription("关闭设置").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("每日提醒").fetchSemanticsNodes().isEmpty() }
        compose.onScreen("设置").performClick()
        compose.waitFor("每日提醒")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("每日提醒").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun reminderSwitchArmsTheAlarmAtTheChosenTime() {
        grant(Manifest.permission.POST_NOTIFICATIONS)
        openSettings()
        tapText("每日提醒")
        compose.waitUntil(10_000) { ConfigStore.settingsFlags(StandIn.context).dailyReminderEnabled }
        val alarms = shadowOf(StandIn.context.getSystemService(AlarmManager::class.java))
        // The alarm may be set after the flag is saved, so the wait polls for it.
        compose.waitUntil(10_000) { alarms.peekNextScheduledAlarm() != null }
        val time = ConfigStore.reminderTime(StandIn.context)
        // The trigger time is read in Asia/Shanghai and must match the saved hour and minute.
        val at = Instant.ofEpochMilli(alarms.peekNextScheduledAlarm()!!.triggerAtMs).atZone(ZoneId.of("Asia/Shanghai"))
        assertEquals(time.hour to time.minute, at.hour to at.minute)
        tapText("提醒时间")
        compose.waitFor("保存")
        // The hour wheel: tapping the next hour scrolls it to the middle.
        tapText("%02d".format(time.hour + 1))
        compose.waitForIdle()
        tapText("保存")
        compose.waitUntil(10_000) { ConfigStore.reminderTime(StandIn.context).hour == time.hour + 1 }
        compose.waitUntil(10_000) {
            Instant.ofEpochMilli(alarms.peekNextScheduledAlarm()!!.triggerAtMs).atZone(ZoneId.of("Asia/Shanghai")).hour == time.hour + 1
        }
    }

    @Test
    fun festivalsSendAFreeUserToPlusAndLocationIsSaved() {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION)
        openSettings()
        // The location flag is saved before the festivals row is tapped; for a free user that row
        // leads to the activation code field.
        tapText("定位")
        compose.waitUntil(10_000) { ConfigStore.settingsFlags(StandIn.context).locationEnabled }
        tapText("节日与节气")
        compose.waitFor("激活码")
    }

    @Test
    fun anniversariesSendAFreeUserToPlus() {
        openSettings()
        // Index 1 takes the second of the nodes showing this text.
        compose.onAllNodesWithText("纪念日")[1].performClick()
        compose.waitFor("激活码")
    }

    @Test
    fun plusUserAddsEditsAndDeletesAnAnniversary() {
        // Runs before openSettings: it syncs, sets Plus for 30 days and points the app at a closed
        // port, so a refused status cannot clear the expiry.
        StandIn.plusUser()
        openSettings()
        val file = AnniversaryStore.file(StandIn.context)
        compose.onAllNodesWithText("纪念日")[1].performClick()
        compose.waitFor("添加")
        tapText("添加")
        compose.waitFor("保存")
        // The editor's text field, found by its set-text action.
        compose.onNode(hasSetTextAction()).performTextInput("相识")
        tapText("保存")
        // Waits on the titles stored in the file, not on the UI, so the write has completed.
        compose.waitUntil(10_000) { AnniversaryStore.ordered(file).map { it.title } == listOf("相识") }
        // Back on the list (the editor closes once its write is done).
        compose.waitUntil(10_000) { compose.onAllNodesWithText("添加").fetchSemanticsNodes().isNotEmpty() }
        tapText("相识")
        compose.waitFor("删除纪念日")
        // Replaces the whole title instead of appending to it.
        compose.onNode(hasSetTextAction()).performTextReplacement("初见")
        tapText("保存")
        compose.waitUntil(10_000) { AnniversaryStore.ordered(file).map { it.title } == listOf("初见") }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("添加").fetchSemanticsNodes().isNotEmpty() }
        tapText("初见")
        compose.waitFor("删除纪念日")
        // Delete asks for confirmation first; the store is empty only after the confirmation is
        // tapped.
        tapText("删除纪念日")
        compose.waitFor("删除纪念日？")
        tapText("删除")
        compose.waitUntil(10_000) { AnniversaryStore.ordered(file).isEmpty() }
    }

    @Test
    fun plusScreenCopiesTheDeviceIdAndTheStandInRefusesACode() {
        openSettings()
        tapText("开通 Plus")
        compose.waitFor("设备标识")
        compose.waitFor("季卡")
        tapText("复制")
        compose.waitFor("已复制")
        val clip = StandIn.context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(StandIn.config().getString("device_id"), clip.getItemAt(0).text.toString())
        // With the code field still empty, the redeem tap must send no request to the server.
        tapText("兑换")
        compose.waitForIdle()
        assertFalse(StandIn.log().contains("POST /v1/plus/redeem device=${StandIn.config().getString("device_id")}"))
        compose.onNode(hasSetTextAction()).performTextInput("QOD-2026")
        tapText("兑换")
        // A typed code reaches the server, which refuses it; the error shows and Plus stays
        // inactive.
        compose.waitFor("激活码无效或已被使用")
        assertTrue(StandIn.log().contains("POST /v1/plus/redeem device=${StandIn.config().getString("device_id")}"))
        assertFalse(com.dalnerel.quoteofday.widget.WidgetDataStore.loadConfig(StandIn.context).isPlusActive)
    }
}
