/*
 * Reconciles the locally cached Plus entitlement with the server's view of this device. `sync`
 * snapshots the cached config, runs `fetch` on the IO dispatcher, and acts on the `StatusResult`
 * that `parse` builds from the HTTP status and body. `sync` writes or clears the stored expiry
 * only when the result differs from the snapshot. It refreshes widgets and reloads the repository
 * only after such a write. `parse` takes the current time as a parameter, so it can be evaluated
 * against any clock value.
 */
package com.dalnerel.quoteofday.network

import android.content.Context
import android.util.Log
import com.dalnerel.quoteofday.data.ConfigStore
import com.dalnerel.quoteofday.data.OracleRepository
import com.dalnerel.quoteofday.widget.OracleWidgetProvider
import com.dalnerel.quoteofday.widget.WidgetDataStore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 轻量同步 `/v1/plus/status`，校准本地 Plus 授权缓存。
 *
 * 规则：
 * - is_plus=true 且 plus_expires_at 未过期：刷新缓存。
 * - is_plus=false 或 plus_expires_at 已过期：立即清除本地 Plus。
 * - 410/device_deleted：清除本地 Plus 缓存。
 * - 网络失败：不覆盖；若本地缓存已过期，清除本地 Plus。
 */
object PlusStatusSync {

    private const val TAG = "PlusStatusSync"
    /**
     * Appended to a fixed base string in `fetch` before being passed to `QuoteApi.url`.
     */
    const val PATH = "/v1/plus/status"

    /**
     * `sync` handles these four outcomes exhaustively. `Inactive` keeps nullable fields because
     * the server may omit the expiry or send one that does not parse.
     */
    sealed interface StatusResult {
        data class Active(val expiresAtIso: String, val expiresAtMillis: Long) : StatusResult
        data class Inactive(val expiresAtIso: String?, val expiresAtMillis: Long?) : StatusResult
        data object DeviceDeleted : StatusResult
        /**
         * A null status means the request itself failed with an IOException. A code means any HTTP
         * status other than 200 or 410, or a 200 whose body could not be parsed.
         */
        data class NetworkError(val status: Int?) : StatusResult
    }

    /** 返回值表示是否写入了变更；有变更时刷新小部件并 reload repository。 */
    suspend fun sync(context: Context): Boolean {
        val appCtx = context.applicationContext
        // Without a device id, no request is made and `sync` reports no change.
        val deviceId = ConfigStore.ensureDeviceId(appCtx) ?: return false

        // This snapshot is taken before the network call, so the comparisons below reflect state
        // prior to this sync.
        val before = WidgetDataStore.loadConfig(appCtx)
        val beforePlusActive = before.isPlusActive
        val beforeExpires = before.plusExpiresAt

        // Captured before the fetch and used only by the network-error branch.
        val now = System.currentTimeMillis()
        val result = withContext(Dispatchers.IO) { fetch(deviceId) }

        var changed = false
        when (result) {
            is StatusResult.Active -> {
                // Example: a local expiry of 1000 and a server expiry of 2000 triggers a write.
                // Equal values on an already active cache leave `changed` false and touch nothing.
                if (!beforePlusActive ||
                    beforeExpires == null ||
                    beforeExpires != result.expiresAtMillis
                ) {
                    Log.i(TAG, "plus status active synced: expires=${result.expiresAtIso}")
                    ConfigStore.setPlusExpiresAt(appCtx, result.expiresAtIso)
                    // 若本地之前处于免费态，重新拉取今日内容。
                    if (!beforePlusActive) {
                        // This runs only on a free-to-Plus transition and comes after the expiry
                        // is stored. A renewal that merely moves the expiry does not refetch.
                        DayPayloadSync.syncToday(appCtx)
                    }
                    changed = true
                }
            }
            is StatusResult.Inactive -> {
                // There is nothing to clear if the cache is already free with no expiry, so no
                // widget refresh follows.
                if (beforePlusActive || beforeExpires != null) {
                    Log.i(TAG, "plus status inactive/deleted: clearing local entitlement")
                    ConfigStore.clearPlusExpiresAt(appCtx)
                    changed = true
                }
            }
            is StatusResult.DeviceDeleted -> {
                if (beforePlusActive || beforeExpires != null) {
                    Log.i(TAG, "plus status inactive/deleted: clearing local entitlement")
                    ConfigStore.clearPlusExpiresAt(appCtx)
                    changed = true
                }
            }
            is StatusResult.NetworkError -> {
                // 网络不可用时不主动清 Plus；但若本地 expires 已过期，清除本地授权并刷新小部件。
                if (beforeExpires != null && beforeExpires <= now) {
                    // Example: with a stored expiry of 5000 and a now of 6000, the entitlement is
                    // cleared. A null expiry is never cleared here.
                    Log.i(TAG, "local plus expired by clock: clearing local entitlement")
                    ConfigStore.clearPlusExpiresAt(appCtx)
                    changed = true
                }
            }
        }

        if (changed) {
            OracleWidgetProvider.updateAllWidgets(appCtx)
            OracleRepository.get(appCtx).reload()
        }
        return changed
    }

    /** 直接拉取一次状态并返回结果（不写本地缓存）。 */
    internal fun fetch(deviceId: String): StatusResult {
        val url = QuoteApi.url("https://quote-api.example$PATH")
        // If opening the connection fails, the function returns early. As a result, the `finally`
        // disconnect only ever runs on a created connection.
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("X-Device-Id", deviceId)
                setRequestProperty("X-Client-Source", "app")
                setRequestProperty("Accept", "application/json")
            }
        } catch (e: IOException) {
            return StatusResult.NetworkError(null)
        }
        return try {
            // Reading the code performs the request, so a failure here also becomes
            // `NetworkError(null)`.
            val status = conn.responseCode
            // `errorStream` may be null. The empty-string fallback is harmless because `parse`
            // reads the body only for status 200.
            val stream = if (status == 200) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }
            parse(status, body ?: "")
        } catch (e: IOException) {
            StatusResult.NetworkError(null)
        } finally {
            conn.disconnect()
        }
    }

    fun parse(status: Int, raw: String, nowMillis: Long = System.currentTimeMillis()): StatusResult {
        return when (status) {
            200 -> {
                try {
                    val json = JSONObject(raw)
                    val isPlus = json.optBoolean("is_plus", false)
                    // An explicit JSON null and an empty string both yield a null expiry, which
                    // leads to `Inactive`.
                    val expiresIso = if (json.isNull("plus_expires_at")) null
                        else json.optString("plus_expires_at").takeIf { it.isNotEmpty() }
                    val expiresMillis = expiresIso?.let { WidgetDataStore.parsePlusExpiry(it) }
                    // Example: with `is_plus` true and an expiry of 2000, a now of 1000 gives
                    // `Active` and a now of 3000 gives `Inactive`. An unparseable date gives
                    // `Inactive` with the ISO string kept.
                    val active = isPlus && expiresIso != null && expiresMillis != null && expiresMillis > nowMillis
                    if (active) {
                        StatusResult.Active(expiresAtIso = expiresIso, expiresAtMillis = expiresMillis)
                    } else {
                        StatusResult.Inactive(expiresAtIso = expiresIso, expiresAtMillis = expiresMillis)
                    }
                } catch (_: Exception) {
                    // A 200 with malformed JSON is treated like a network failure. Because of
                    // this, `sync` keeps the cache unless it has already expired by the local
                    // clock.
                    StatusResult.NetworkError(status)
                }
            }
            410 -> StatusResult.DeviceDeleted
            else -> StatusResult.NetworkError(status)
        }
    }
}
