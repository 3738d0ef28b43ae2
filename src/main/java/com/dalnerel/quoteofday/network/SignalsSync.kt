package com.dalnerel.quoteofday.network

import android.content.Context
import android.util.Log
import com.dalnerel.quoteofday.data.AnniversarySignals
import com.dalnerel.quoteofday.data.AnniversaryStore
import com.dalnerel.quoteofday.data.ConfigStore
import com.dalnerel.quoteofday.data.HistoryStore
import com.dalnerel.quoteofday.data.Locality
import com.dalnerel.quoteofday.data.LocationClient
import com.dalnerel.quoteofday.data.OracleFiles
import com.dalnerel.quoteofday.data.SignalsBody
import com.dalnerel.quoteofday.widget.WidgetDataStore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.ZoneId
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把日历 / 心情 / 地点偏好同步给后端的 POST /v1/signals。
 *
 * 只对 Plus 用户同步；同步失败只记日志、不重试、不影响本地。
 * 发送时另带 `X-Client-Source: app`。
 */
object SignalsSync {
    private const val TAG = "QuoteOfDaySignals"
    /**
     * The default "today" is taken in this zone, so the history lookup for today's mood uses that
     * calendar date whatever zone the device is in.
     */
    private val CHINA_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
    private const val PATH = "/v1/signals"

    /** 上一次成功发出去的 body，避免同一份内容反复打。 */
    @Volatile private var lastPushed: String? = null

    /** 这份 body 最近一次推给了哪个设备。 */
    @Volatile private var lastPushedDeviceId: String? = null

    /**
     * 按当前设置 + 历史 + 周年手账拼 body。
     */
    fun body(
        context: Context,
        today: LocalDate = LocalDate.now(CHINA_ZONE),
        locality: Locality? = null,
    ): SignalsBody {
        val flags = ConfigStore.settingsFlags(context)
        val anniversaries = AnniversarySignals.on(AnniversaryStore.all(AnniversaryStore.file(context)))
        // Mood comes only from today's history record; with no record for that date the body
        // carries a null mood.
        val mood = HistoryStore.record(OracleFiles.historyFile(context), today)?.mood
        return SignalsBody(
            mood,
            locality,
            flags.festivalsEnabled,
            flags.locationEnabled,
            anniversaries,
        )
    }

    /**
     * 同步一次信号。Plus 门禁 + 有设备 Id 才动做；同内容同设备去重；后端宕机/离线静默吞掉。
     * 只在开启位置时解析地点。返回后端是否已接受这次推送。
     */
    suspend fun pushIfPlus(context: Context): Boolean {
        val appContext = context.applicationContext
        val flags = ConfigStore.settingsFlags(appContext)
        // The cached location is cleared before the Plus check, so turning location off drops the
        // cache even for users who will not sync.
        if (!flags.locationEnabled) LocationClient.clearCache(appContext)
        if (!WidgetDataStore.loadConfig(appContext).isPlusActive) return false
        val deviceId = ConfigStore.ensureDeviceId(appContext) ?: return false
        // When location is off, no lookup happens and the body's locality stays null.
        val locality = if (flags.locationEnabled) LocationClient.resolve(appContext) else null
        val payload = body(appContext, locality = locality).toJson()
        // Dedupe needs both the payload and the device Id to match; if either differs, the same
        // payload is sent again. Callers get false here just as for a failed send.
        if (payload == lastPushed && deviceId == lastPushedDeviceId) return false
        // The blocking HTTP call runs on the IO dispatcher so a suspended caller on the main
        // thread does not block.
        val code = withContext(Dispatchers.IO) { post(deviceId, payload) }
        // Only an exact 200 counts as accepted; any other status or a null from an IO error
        // returns false.
        if (code == null || code != 200) {
            Log.d(TAG, "signals not accepted: $code")
            return false
        }
        // The dedupe state is updated only after a 200, so a failed push is tried again with the
        // same payload on the next call.
        lastPushed = payload
        lastPushedDeviceId = deviceId
        return true
    }

    /** 清去重缓存。 */
    fun resetDedupe() {
        // After this, the next push is sent even if nothing changed.
        lastPushed = null
        lastPushedDeviceId = null
    }

    private fun post(deviceId: String, body: String): Int? {
        var conn: HttpURLConnection? = null
        return try {
            // Connect waits up to 10 seconds and read waits up to 15 seconds, in milliseconds.
            conn = (URL(QuoteApi.url("https://quote-api.example" + PATH)).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("X-Device-Id", deviceId)
                setRequestProperty("X-Client-Source", "app")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
            // The body is written as UTF-8 and the stream is closed before the status is read from
            // responseCode.
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            conn.responseCode
        } catch (e: IOException) {
            // 网络异常静默吞掉，返回 null。
            null
        } finally {
            // The connection is disconnected on both success and IOException paths.
            conn?.disconnect()
        }
    }
}
