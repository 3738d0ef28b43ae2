package com.dalnerel.quoteofday

import com.dalnerel.quoteofday.data.ConfigStore
import com.dalnerel.quoteofday.data.OracleFiles
import com.dalnerel.quoteofday.network.DayPayloadSync
import com.dalnerel.quoteofday.network.DiagnosticUpload
import com.dalnerel.quoteofday.network.PlusStatusSync
import com.dalnerel.quoteofday.screens.enableLocationFlag
import com.dalnerel.quoteofday.widget.WidgetDataStore
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1, 12, 16 and 19 against the stand-in: the day sync's second run, diagnostics, signals and the Plus status sync. */
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val context = StandIn.context

    @Before
    fun setUp() = StandIn.start()

    /**
     * Read fresh from the config file on every call.
     */
    private fun device() = StandIn.config().getString("device_id")

    /**
     * Writes the expiry as an ISO-8601 instant string, the form Instant.toString gives.
     */
    private fun plusUntil(instant: Instant) = runBlocking { ConfigStore.setPlusExpiresAt(context, instant.toString()) }

    @Test
    fun aSecondSyncFindsTodaysPackWithGet() {
        runBlocking { DayPayloadSync.syncToday(context) }
        val first = WidgetDataStore.loadTodayPayload(context)!!
        // Deleting the saved payload forces the second sync to fetch again; the GET count taken
        // just before shows exactly one more GET was made.
        OracleFiles.payloadFile(context).delete()
        val gets = StandIn.log().lines().count { it == "GET /v1/day device=${device()}" }
        assertTrue(runBlocking { DayPayloadSync.syncToday(context) })
        assertEquals(first, WidgetDataStore.loadTodayPayload(context))
        assertEquals(gets + 1, StandIn.log().lines().count { it == "GET /v1/day device=${device()}" })
    }

    @Test
    fun statusSyncClearsARefusedPlusAndOfflineOnlyAnExpiredOne() {
        plusUntil(Instant.now().plus(30, ChronoUnit.DAYS))
        // The server never grants Plus, so the sync succeeds and clears the locally written
        // expiry.
        assertTrue(runBlocking { PlusStatusSync.sync(context) })
        assertNull(WidgetDataStore.loadConfig(context).plusExpiresAt)

        System.setProperty(StandIn.SERVER, "http://127.0.0.1:1")
        plusUntil(Instant.now().plus(30, ChronoUnit.DAYS))
        // With the server unreachable the sync reports false and an expiry 30 days ahead is kept.
        assertFalse(runBlocking { PlusStatusSync.sync(context) })
        assertTrue(WidgetDataStore.loadConfig(context).isPlusActive)
        plusUntil(Instant.now().minus(1, ChronoUnit.DAYS))
        // An expiry already in the past is cleared even offline, and the sync then reports true.
        assertTrue(runBlocking { PlusStatusSync.sync(context) })
        assertNull(WidgetDataStore.loadConfig(context).plusExpiresAt)
    }

    @Test
    fun diagnosticsUploadReportsWhatTheStandInStored() {
        // The cast fails the test on any Result other than Uploaded.
        val result = runBlocking { DiagnosticUpload.upload(context) } as DiagnosticUpload.Result.Uploaded
        // The reported size must equal the byte length of the file the server stored under
        // diagnostics.
        assertEquals(File(StandIn.dataDir, "diagnostics/${result.filename}").length(), result.size)
    }

    @Test
    fun locationSwitchPushesSignalsForPlus() {
        plusUntil(Instant.now().plus(30, ChronoUnit.DAYS))
        runBlocking { enableLocationFlag(context) }
        // The server stores the signals in a JSON file named after the device id.
        val signals = JSONObject(File(StandIn.dataDir, "signals/${device()}.json").readText())
        assertEquals(true, signals.getBoolean("location_enabled"))
    }
}
