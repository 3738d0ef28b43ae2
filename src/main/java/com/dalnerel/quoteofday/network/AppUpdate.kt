/*
 * Fetches the Android release metadata over HTTP, parses it into Info, and compares it with the
 * local versionCode to get a Status for display. Data flows fetch → parse → decide, and then
 * statusLabel and clickableUrl read the resulting Status. Both fetch and parse return null on any
 * failure, and decide maps null to Unknown, so callers never see an exception. fetch is
 * synchronous and blocks the calling thread.
 */
package com.dalnerel.quoteofday.network

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * 调 `/v1/app/latest?platform=android` 取发布元数据的工具。
 *
 * 失败一律吞掉返回 null。
 */
object AppUpdate {

    const val PATH = "/v1/app/latest?platform=android"

    /** 服务端返回的发布元信息；解析/请求任一环失败就返回 null，由调用方决定降级展示。 */
    data class Info(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val notes: String,
        /** 最低可用 versionCode：本地小于它视为强制更新；0 表示不设门槛。 */
        val minSupported: Int,
    )

    /** 用 [localCode] 对比 [info]：强制 > 普通 > 已最新 > 未知。 */
    sealed interface Status {
        data object Unknown : Status
        data object Latest : Status
        data class Newer(val info: Info) : Status
        data class Unsupported(val info: Info) : Status
    }

    /** 解析服务端 JSON；字段缺失给默认值，versionCode 不大于 0 判为无效返回 null。 */
    fun parse(raw: String): Info? = runCatching {
        // A body that is not a JSON object throws here, and runCatching turns that into null.
        val json = JSONObject(raw)
        Info(
            versionCode = json.optInt("versionCode", 0),
            versionName = json.optString("versionName", ""),
            url = json.optString("url", ""),
            notes = json.optString("notes", ""),
            minSupported = json.optInt("minSupported", 0),
        )
    }.getOrNull()?.takeIf { it.versionCode > 0 }

    /** 由 [localCode] 与 [info] 决策状态，[info] 缺失一律 Unknown。 */
    fun decide(localCode: Int, info: Info?): Status {
        if (info == null) return Status.Unknown
        // This is checked before the newer-version test so that a forced update wins. For example,
        // local 5, minSupported 6 and versionCode 7 gives Unsupported, not Newer. With
        // minSupported 0, this never triggers for a local code of 0 or more.
        if (info.minSupported > localCode) return Status.Unsupported(info)
        if (info.versionCode > localCode) return Status.Newer(info)
        return Status.Latest
    }

    /** 状态的展示文字：未知不显示，已最新 / 有新版 / 强制更新分别给不同提示。 */
    fun statusLabel(status: Status): String = when (status) {
        is Status.Unknown -> ""
        is Status.Latest -> "已是最新"
        is Status.Newer -> "有新版本"
        is Status.Unsupported -> "请更新"
    }

    /** 解析出可点击的更新下载地址（强制/普通更新有且 url 非空才返回，否则 null）。 */
    fun clickableUrl(status: Status): String? = when (status) {
        is Status.Newer -> status.info.url.takeIf { it.isNotBlank() }
        is Status.Unsupported -> status.info.url.takeIf { it.isNotBlank() }
        else -> null
    }

    /** 同步查元数据，超时为 [timeoutMillis]；网络/解析异常一律返回 null（不抛）。 */
    fun fetch(timeoutMillis: Int = 8000): Info? = try {
        // The address is passed through QuoteApi.url before the connection opens, and the connect
        // and read steps both use the same timeout.
        val conn = (URL(QuoteApi.url("https://quote-api.example" + PATH)).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = timeoutMillis
            readTimeout = timeoutMillis
            setRequestProperty("Accept", "application/json")
        }
        try {
            // Any status other than 200, including other 2xx codes, yields null without reading
            // the body.
            if (conn.responseCode != 200) null
            else conn.inputStream.bufferedReader().use { parse(it.readText()) }
        } finally {
            // Runs on both the non-200 path and the parse path, so the connection is released
            // before the outer catch swallows any error.
            conn.disconnect()
        }
    } catch (e: Exception) { null }
}
