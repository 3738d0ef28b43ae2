/*
 * Turns a Plus code into a server redemption and records the outcome locally. redeem builds the
 * JSON body, gets the device id, then calls post. post sends the request, reads the response text
 * and hands the status and text to parse. Only an Activated result changes local state: the expiry
 * is stored and widgets are refreshed, with a day sync when Plus is active.
 */
package com.dalnerel.quoteofday.network

import android.content.Context
import com.dalnerel.quoteofday.data.ConfigStore
import com.dalnerel.quoteofday.widget.OracleWidgetProvider
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant

/**
 * Plus 兑换码兑换。POST /v1/plus/redeem，body 为 {code}，成功时响应带 expires_at；
 * 以 X-Device-Id 认证。
 *
 * 兑换成功后把后端返回的 expires_at 写入 ConfigStore 并刷新 widget；
 * 若 plus 已生效，再同步一次当天数据并再次刷新 widget。
 */
object PlusRedeem {

    /** 兑换结果，按 HTTP status 区分。 */
    sealed interface Result {
        /** 200：兑换成功，附 expires_at。 */
        data class Activated(val expiresAtIso: String, val expiresAtMillis: Long) : Result

        /** 400 且错误码为 invalid_code。 */
        data object InvalidCode : Result

        /** 410：设备已删除。 */
        data object DeviceDeleted : Result

        /** 网络错误 / 取不到设备 id / 未知 status / 解析失败；没有响应时 status 为 null。 */
        data class Failure(val status: Int?) : Result
    }

    private const val PATH = "/v1/plus/redeem"

    /**
     * These match quoted values anywhere in the raw body instead of parsing JSON, and the first
     * match wins. A value ends at the first double quote, and an empty value does not match at
     * all.
     */
    private val ERROR_CODE: Regex = Regex("\"code\"\\s*:\\s*\"([^\"]+)\"")
    private val EXPIRES_AT: Regex = Regex("\"expires_at\"\\s*:\\s*\"([^\"]+)\"")

    /**
     * 提交兑换码。输入 trim 后为空直接返回 null；取不到设备 id 返回 Failure(null)。
     */
    suspend fun redeem(context: Context, code: String): Result? {
        // Blank input returns null before any device-id lookup or network call, so callers can
        // tell it apart from Failure.
        val body = requestBody(code) ?: return null
        val appContext = context.applicationContext
        val deviceId = ConfigStore.ensureDeviceId(appContext) ?: return Result.Failure(null)
        val result = post(deviceId, body)
        if (result is Result.Activated) {
            // The widgets are refreshed whatever isPlusActive says. The second refresh runs after
            // syncToday so the widgets can show the day data that was just synced.
            val cfg = ConfigStore.setPlusExpiresAt(appContext, result.expiresAtIso)
            OracleWidgetProvider.updateAllWidgets(appContext)
            if (cfg.isPlusActive) {
                DayPayloadSync.syncToday(appContext)
                OracleWidgetProvider.updateAllWidgets(appContext)
            }
        }
        return result
    }

    /** 极小 JSON 序列化：兑换码 trim 后写成 `{"code":"..."}`，只做字符串转义；trim 后为空返回 null。 */
    fun requestBody(code: String): String? {
        val trimmed = code.trim()
        if (trimmed.isEmpty()) return null
        // Example: the input `  a"b ` trims to a"b and becomes {"code":"a\"b"}. Characters other
        // than the five listed are copied unchanged.
        val sb = StringBuilder("{\"code\":\"")
        for (ch in trimmed) {
            when (ch) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                else -> sb.append(ch)
            }
        }
        sb.append("\"}")
        return sb.toString()
    }

    private fun post(deviceId: String, body: String): Result {
        var conn: HttpURLConnection? = null
        return try {
            // The timeouts are in milliseconds, so connecting can take up to 10 s and each read up
            // to 15 s.
            conn = (URL(QuoteApi.url("https://api.example$PATH")).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("X-Device-Id", deviceId)
                setRequestProperty("X-Client-Source", "app")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            // errorStream may be null on a non-200 response. The null-aware chain then gives empty
            // text, and parse still decides by status alone.
            val stream = if (status == HttpURLConnection.HTTP_OK) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            parse(status, text)
        } catch (e: IOException) {
            Result.Failure(null)
        } finally {
            conn?.disconnect()
        }
    }

    /** status 码 + 响应体 -> Result。 */
    fun parse(status: Int, raw: String): Result = when (status) {
        HttpURLConnection.HTTP_OK -> {
            // expires_at：ISO-8601 字符串 -> millis；缺失或解析不出来视作 Failure。
            val iso = EXPIRES_AT.find(raw)?.groupValues?.get(1)
            // A timestamp that Instant.parse rejects is caught and yields null, so a 200 response
            // with a bad or missing expires_at becomes Failure(200).
            val millis = iso?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
            if (iso == null || millis == null) Result.Failure(status)
            else Result.Activated(expiresAtIso = iso, expiresAtMillis = millis)
        }
        HttpURLConnection.HTTP_BAD_REQUEST -> {
            // A 400 carrying any other code, or no code field, maps to Failure(400).
            if (ERROR_CODE.find(raw)?.groupValues?.get(1) == "invalid_code") Result.InvalidCode
            else Result.Failure(status)
        }
        // A 410 maps to DeviceDeleted without looking at the body.
        HttpURLConnection.HTTP_GONE -> Result.DeviceDeleted
        else -> Result.Failure(status)
    }
}
