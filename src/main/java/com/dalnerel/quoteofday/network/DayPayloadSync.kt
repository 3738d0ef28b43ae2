package com.dalnerel.quoteofday.network

import android.content.Context
import android.util.Log
import com.dalnerel.quoteofday.data.ConfigStore
import com.dalnerel.quoteofday.data.HistoryStore
import com.dalnerel.quoteofday.data.OracleFiles
import com.dalnerel.quoteofday.widget.WidgetDataStore
import java.time.LocalDate
import java.time.ZoneId

/**
 * Pulls today's pack (by China date) from the relay and persists it as the
 * widget's payload.
 *
 * Transport policy is path-aware:
 * - widget: GET only, skipped when the local pack is today's and of the right tier.
 * - app: GET first; generates (POST) when the pack is not ready yet or the
 *   relay returned a non-Plus pack.
 *
 * The device is registered with the relay before the widget and app fetches.
 */
object DayPayloadSync {
    private const val TAG = "QuoteOfDaySync"
    private val CHINA_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

    /** Status of the last failed day request, null when it returned no failure. */
    @Volatile
    var lastStatus: Int? = null
        private set

    @Volatile
    private var registeredDeviceId: String? = null

    /**
     * Read-only poll for today's payload; never generates (uses GET, not POST).
     * Saves the pack only when it is a Plus pack; a free pack is not written.
     * Returns true only when a Plus pack was saved.
     */
    suspend fun pollReadOnly(context: Context): Boolean {
        val deviceId = ConfigStore.ensureDeviceId(context)
            ?: return false
        return when (val response = QuoteApi.getDay(deviceId, source = "app")) {
            is QuoteApi.DayResponse.Payload -> {
                lastStatus = null
                if (tierOf(response.raw) == "plus") save(context, response.raw) else false
            }
            else -> {
                // A non-Failure result such as NotReady clears the status.
                lastStatus = (response as? QuoteApi.DayResponse.Failure)?.status
                false
            }
        }
    }

    /**
     * Widget path. GET only; fetches when the local pack is not today's or a
     * Plus device holds a non-Plus pack.
     */
    suspend fun syncWidget(context: Context): Boolean {
        val deviceId = ConfigStore.ensureDeviceId(context)
            ?: return false
        ensureRegistered(deviceId)
        val todayDate = LocalDate.now(CHINA_ZONE).toString()
        val localTier = WidgetDataStore.localPayloadTier(context)
        val tier = WidgetDataStore.loadConfig(context).isPlusActive
        // Unlike syncToday, an unknown local tier does not count as wrong, so only a known
        // non-Plus tier forces a refetch.
        val wrongTier = tier && localTier != null && localTier != "plus"
        // Both dates are ISO yyyy-MM-dd strings in China time, e.g. "2024-03-05".
        if (WidgetDataStore.localPayloadDate(context) == todayDate && !wrongTier) {
            return false
        }
        return when (val response = QuoteApi.getDay(deviceId, source = "widget")) {
            is QuoteApi.DayResponse.Payload -> {
                save(context, response.raw)
            }
            else -> {
                Log.d(TAG, "widget read-only: $response")
                false
            }
        }
    }

    /**
     * App-start path. Prefers a Plus pack from the relay; when the relay has no
     * pack ready or only a non-Plus one, it asks for generation (POST) once, and
     * otherwise falls back to whatever pack is available.
     */
    suspend fun syncToday(context: Context): Boolean {
        val deviceId = ConfigStore.ensureDeviceId(context)
            ?: return false
        val wantPlus = WidgetDataStore.loadConfig(context).isPlusActive
        val todayDate = LocalDate.now(CHINA_ZONE).toString()
        val local = WidgetDataStore.loadTodayPayload(context)
        // True also when there is no local pack or it has no tier, so a Plus device then always
        // fetches.
        val wrongTier = wantPlus && local?.tier != "plus"

        // Checked before registration so a fresh Plus-correct pack needs no network at all.
        if (local?.date == todayDate && !wrongTier) {
            // History is keyed by China date; backfill independently because
            // the pack may be fresh while history has no record of it yet.
            backfillHistory(context, local)
            return false
        }

        ensureRegistered(deviceId)
        // Read first. A Plus pack already on the relay is reused without
        // another generation; only a not-ready or non-Plus result generates once.
        val day = QuoteApi.getDay(deviceId, source = "app")
        val hit = day is QuoteApi.DayResponse.Payload
        // A Plus pack from the GET is reused as is; only the other outcomes below may trigger a
        // POST, and at most one POST per call.
        val response = if (hit && tierOf((day as QuoteApi.DayResponse.Payload).raw) == "plus") {
            day // relay already has today's Plus pack: reuse it, no generation
        } else if (day == QuoteApi.DayResponse.NotReady) {
            QuoteApi.postDay(deviceId)
        } else if (hit) {
            QuoteApi.postDay(deviceId)
        } else {
            day
        }
        // A POST failure status wins over the GET's; null when neither request failed, including
        // NotReady with no POST failure.
        lastStatus = (response as? QuoteApi.DayResponse.Failure)?.status
            ?: (day as? QuoteApi.DayResponse.Failure)?.status
        if (response is QuoteApi.DayResponse.Payload && tierOf(response.raw) == "plus") {
            return save(context, response.raw)
        }
        Log.d(TAG, "app plus pack unavailable: generate=$response, falling back to free")
        // No Plus pack — fall back to today's free pack so the wallpaper still shows.
        val fallback = when {
            response is QuoteApi.DayResponse.Payload -> response
            hit -> day as QuoteApi.DayResponse.Payload
            else -> null
        }
        if (fallback == null) {
            Log.d(TAG, "app fetch: no pack today — generate=$response readOnly=$day")
            return false
        }
        return save(context, fallback.raw)
    }

    /** tier inside a pack payload; untagged payloads are the free fallback. */
    private fun tierOf(raw: String): String =
        WidgetDataStore.parsePayload(raw)?.tier ?: "free"

    private fun ensureRegistered(deviceId: String) {
        // Cached in memory only after a successful register, so a failed one is retried on the
        // next sync.
        if (registeredDeviceId == deviceId) return
        if (QuoteApi.register(deviceId)) {
            registeredDeviceId = deviceId
        }
    }

    private suspend fun save(context: Context, raw: String): Boolean {
        // History is only updated for a payload the store accepted.
        val saved = WidgetDataStore.savePayload(context, raw)
        if (!saved) {
            Log.d(TAG, "incoming payload not newer, kept local")
            return false
        }
        // A payload that saves but does not parse is kept without a history record.
        WidgetDataStore.parsePayload(raw)?.let {
            HistoryStore.adoptPayload(context, it)
        }
        return true
    }

    /**
     * The widget cache was fresh so no write happened, but today's pack may never
     * have been recorded in history. Record it here, where the payload is in
     * hand; skipped when history already has a record for that date.
     */
    private suspend fun backfillHistory(context: Context, payload: WidgetDataStore.DayPayload) {
        // An unparseable date skips the backfill silently.
        val date = runCatching { LocalDate.parse(payload.date) }.getOrNull() ?: return
        if (HistoryStore.hasRecord(OracleFiles.historyFile(context), date)) return
        HistoryStore.adoptPayload(context, payload)
    }

}
