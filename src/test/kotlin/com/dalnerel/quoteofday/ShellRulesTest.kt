/*
 * Plain JUnit checks of the pure decision functions behind the home shell. They cover which
 * gesture scope owns a point, when a claimed press is silenced, and where reveal, snap and theme
 * swipes settle. They also cover how history dates, months and calendar cells are computed, and
 * how Plus stages, gates and app update checks decide. No Android runner or UI is involved; each
 * test passes fixed numbers and compares the results.
 */
package com.dalnerel.quoteofday

import com.dalnerel.quoteofday.components.HistoryTimeline
import com.dalnerel.quoteofday.components.MonthCalendar
import com.dalnerel.quoteofday.components.PlusPaywallContent
import com.dalnerel.quoteofday.components.RevealMotion
import com.dalnerel.quoteofday.data.HistoryRecord
import com.dalnerel.quoteofday.data.PlusGate
import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.interaction.DragAxis
import com.dalnerel.quoteofday.interaction.GestureArbiter
import com.dalnerel.quoteofday.interaction.GestureRegion
import com.dalnerel.quoteofday.interaction.GestureRegionTable
import com.dalnerel.quoteofday.interaction.GestureScope
import com.dalnerel.quoteofday.interaction.MotionPreset
import com.dalnerel.quoteofday.interaction.SnapMotion
import com.dalnerel.quoteofday.interaction.ThemeSwipeModel
import com.dalnerel.quoteofday.network.AppUpdate
import com.dalnerel.quoteofday.network.PlusRedeem
import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The gesture, reveal, calendar and Plus rules behind the shell and its screens. */
class ShellRulesTest {
    @Test
    fun regionTableResolvesTheScopeOfAPoint() {
        val slot = GestureRegion(50f, 50f, 350f, 350f, GestureScope.PREVIEW_SLOT)
        val config = GestureRegion(0f, 300f, 400f, 800f, GestureScope.CONFIG)
        // Point (200, 320) lies in both the slot and the config rectangles and resolves to
        // PREVIEW_SLOT; (10, 10) lies in neither and falls to HOME_PAGE.
        val closed = GestureRegionTable.oracle(400f, 800f, 0f, slot, config)
        assertEquals(GestureScope.PREVIEW_SLOT, closed.scopeAt(200f, 320f))
        assertEquals(GestureScope.CONFIG, closed.scopeAt(200f, 500f))
        assertEquals(GestureScope.HOME_PAGE, closed.scopeAt(10f, 10f))
        // With a third argument of 0.5 on an 800-high screen, y 100 resolves to HISTORY and y 400
        // to HOME_PAGE.
        val half = GestureRegionTable.oracle(400f, 800f, 0.5f, null, null)
        assertEquals(GestureScope.HISTORY, half.scopeAt(10f, 100f))
        assertEquals(GestureScope.HOME_PAGE, half.scopeAt(10f, 400f))
    }

    @Test
    fun aClaimedPressIsSilencedOnlyOnceTheGestureLocksAnAxis() {
        val arbiter = GestureArbiter(touchSlopPx = 10f)
        val token = Any()
        arbiter.claimPress(token)
        arbiter.begin(0f, 0f)
        // A move of (3, 2) stays within the 10 px slop, so no axis is chosen and the press is not
        // yet silenced.
        assertNull(arbiter.track(3f, 2f, 0.01))
        assertFalse(arbiter.isPressSilenced(token))
        // A move of (2, 30) passes the slop mostly downward and locks VERTICAL; after end only the
        // claimed token counts as silenced.
        assertEquals(DragAxis.VERTICAL, arbiter.track(2f, 30f, 0.02))
        arbiter.end()
        assertTrue(arbiter.isPressSilenced(token))
        assertFalse(arbiter.isPressSilenced(Any()))
    }

    @Test
    fun revealAndThemeSwipeSettleOnTheirTargets() {
        // A first argument of 1.2 settles on 1 with BOUNCE; 0.6 opens and 0.4 closes, while 0.2
        // still opens when the second argument is 2000.
        val overshoot = RevealMotion.settle(1.2f, 0f, 800f)
        assertEquals(1f to MotionPreset.BOUNCE, overshoot.target to overshoot.preset)
        assertEquals(1f, RevealMotion.settle(0.6f, 0f, 800f).target)
        assertEquals(0f, RevealMotion.settle(0.4f, 0f, 800f).target)
        assertEquals(1f, RevealMotion.settle(0.2f, 2000f, 800f).target)
        // With 3 items, (30, 400) snaps to index 2 and (10, 0) to index 0.
        assertEquals(2, SnapMotion.decide(30f, 400f, 44f, 3).index)
        assertEquals(0, SnapMotion.decide(10f, 0f, 44f, 3).index)
        // An offset of -50 settles on +1, +50 on -1, and 10 stays at 0.
        assertEquals(1, ThemeSwipeModel.settle(-50f, 0f).first)
        assertEquals(-1, ThemeSwipeModel.settle(50f, 0f).first)
        assertEquals(0, ThemeSwipeModel.settle(10f, 0f).first)
    }

    /**
     * Only the date matters to the checks below; the other fields are fixed.
     */
    private fun record(date: LocalDate) = HistoryRecord(date, "句。", "某", null, "宜", "忌", null, "free", updatedAt = Instant.EPOCH)

    @Test
    fun historyTimelineAndCalendarCellsAndLabels() {
        val today = LocalDate.of(2026, 3, 15)
        val picked = LocalDate.of(2026, 1, 9)
        // The boolean chooses the picked day over today.
        assertEquals(today, HistoryTimeline.targetDate(false, picked, today))
        assertEquals(picked, HistoryTimeline.targetDate(true, picked, today))
        // A picked past day saves as MEDIUM even though LARGE is passed.
        assertEquals(HomeFamily.MEDIUM, HistoryTimeline.saveTarget(true, picked, today, HomeFamily.LARGE).family)
        // Records in January and March give January, February and March, so a month with no record
        // is still listed.
        assertEquals(
            listOf(LocalDate.of(2026, 1, 1), LocalDate.of(2026, 2, 1), LocalDate.of(2026, 3, 1)),
            HistoryTimeline.months(listOf(record(today), record(picked)), today),
        )
        // March 2026 starts on a Sunday: no leading blanks, 31 days over five rows.
        val cells = MonthCalendar.cells(LocalDate.of(2026, 3, 1))
        assertEquals(LocalDate.of(2026, 3, 1), cells.first())
        assertEquals(31, cells.filterNotNull().size)
        assertEquals(5, MonthCalendar.rowCountFor(LocalDate.of(2026, 3, 1)))
        // April 2026 starts on a Wednesday, so its first cell is a null blank.
        assertEquals(null, MonthCalendar.cells(LocalDate.of(2026, 4, 1)).first())
        assertEquals("3月 15日 · 星期日", MonthCalendar.dayLabel(today))
        assertEquals("2026年3月15日星期日", MonthCalendar.accessibilityLabel(today))
    }

    @Test
    fun plusStagesMessagesGatesAndTheUpdateDecision() {
        // The first argument null gives FREE, 1000 against 1000 gives EXPIRED and 1001 gives
        // ACTIVE, so equal values count as expired.
        assertEquals(PlusPaywallContent.Stage.FREE, PlusPaywallContent.stage(null, 1000))
        assertEquals(PlusPaywallContent.Stage.EXPIRED, PlusPaywallContent.stage(1000, 1000))
        assertEquals(PlusPaywallContent.Stage.ACTIVE, PlusPaywallContent.stage(1001, 1000))
        assertFalse(PlusPaywallContent.canRedeem("  "))
        assertEquals("激活码无效或已被使用", PlusPaywallContent.redeemMessage(PlusRedeem.Result.InvalidCode))
        // Both gates lock when given false and open when given true.
        assertTrue(PlusGate.settingsSwitchLocked(false) && PlusGate.anniversariesLocked(false))
        assertFalse(PlusGate.settingsSwitchLocked(true) || PlusGate.anniversariesLocked(true))
        val info = AppUpdate.Info(versionCode = 15, versionName = "2.0", url = "u", notes = "", minSupported = 12)
        // With versionCode 15 and minSupported 12: 10 is below the minimum, 13 is supported but
        // older, 15 is the latest, and no info is unknown.
        assertTrue(AppUpdate.decide(10, info) is AppUpdate.Status.Unsupported)
        assertTrue(AppUpdate.decide(13, info) is AppUpdate.Status.Newer)
        assertEquals(AppUpdate.Status.Latest, AppUpdate.decide(15, info))
        assertEquals(AppUpdate.Status.Unknown, AppUpdate.decide(15, null))
        // A versionCode of 0 parses to null.
        assertNull(AppUpdate.parse("{\"versionCode\": 0}"))
    }
}
