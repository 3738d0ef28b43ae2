package com.dalnerel.quoteofday.network

import com.dalnerel.quoteofday.data.diag.DiagnosticLog
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

object QuoteApi {

    const val BASE_URL = "https://daily-service.example"

    /**
     * The one setting that points every server call at another host: the JVM system property
     * `quoteofday.server` (for example `http://127.0.0.1:8080`) replaces the scheme and host of
     * [given]. Unset, [given] stays as it is.
     */
    fun url(given: String): String =
        System.getProperty("quoteofday.server")?.let { given.replaceFirst(Regex("^https://[^/]+"), it) } ?: given

    const val READ_TIMEOUT_MILLIS = 15_000

    /** `POST /v1/day` regenerates the day's content, so it gets a much longer read timeout. */
    const val GENERATE_READ_TIMEOUT_MILLIS = 120_000

    /** Values for the `X-Client-Source` header. */
    const val SOURCE_APP = "app"
    const val SOURCE_WIDGET = "widget"

    /** Picks the `tier` string field out of a raw JSON body for diagnostics. */
    private val TIER_FIELD = Regex("\"tier\"\\s*:\\s*\"([A-Za-z_]+)\"")

    /**
     * Result of `GET`/`POST /v1/day`.
     *
     * [Payload] carries the raw response body as-is; this class never inspects or trims
     * [Payload.raw].
     */
    sealed interface DayResponse {
        data class Payload(val raw: String) : DayResponse

        /** HTTP 404 — today's content isn't on the server. */
        data object NotReady : DayResponse

        /**
         * Anything else: a status other than 200/404, or an IOException.
         * [status] is the HTTP status code for an unexpected answer, null when the request failed
         * before a status was received or the response body couldn't be read.
         */
        data class Failure(val status: Int?) : DayResponse
    }

    /** `POST /v1/android/register` — true only on HTTP 200. */
    fun register(deviceId: String): Boolean {
        return try {
            val startedAt = System.currentTimeMillis()
            val connection = open("/v1/android/register", "POST", deviceId, SOURCE_APP)
            try {
                val responseCode = connection.responseCode
                // If responseCode throws, the catch below returns false without logging this call.
                logHttp("/v1/android/register", "POST", SOURCE_APP, responseCode, startedAt, null)
                responseCode == 200
            } finally {
                connection.disconnect()
            }
        } catch (_: IOException) {
            false
        }
    }

    /** `GET /v1/day`. */
    fun getDay(deviceId: String, source: String): DayResponse {
        return day("/v1/day", "GET", deviceId, source, READ_TIMEOUT_MILLIS)
    }

    /** `POST /v1/day`, with the longer generation read timeout. */
    fun postDay(deviceId: String): DayResponse {
        return day("/v1/day", "POST", deviceId, SOURCE_APP, GENERATE_READ_TIMEOUT_MILLIS)
    }

    private fun day(
        path: String,
        method: String,
        deviceId: String,
        source: String,
        timeoutMillis: Int = READ_TIMEOUT_MILLIS
    ): DayResponse {
        val startedAt = System.currentTimeMillis()
        var connection: HttpURLConnection? = null
        var status: Int? = null
        var rawBody: String? = null
        return try {
            connection = open(path, method, deviceId, source, timeoutMillis)
            // Caught separately so that a failed status read leaves status null and maps to
            // Failure(null) rather than escaping to the outer catch.
            status = try {
                connection.responseCode
            } catch (_: IOException) {
                null
            }
            when (status) {
                200 -> {
                    val body = try {
                        BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8))
                            .use { it.readText() }
                    } catch (_: IOException) {
                        // This early return still runs the finally block, so the connection is
                        // closed and the call logged with status 200 but no body.
                        return DayResponse.Failure(null)
                    }
                    rawBody = body
                    DayResponse.Payload(body)
                }
                404 -> DayResponse.NotReady
                null -> DayResponse.Failure(null)
                else -> DayResponse.Failure(status)
            }
        } catch (_: IOException) {
            DayResponse.Failure(null)
        } finally {
            connection?.disconnect()
            // Runs for every outcome, including IOExceptions. status stays null when no status was
            // received, and rawBody stays null unless a 200 body was fully read.
            logHttp(path, method, source, status, startedAt, rawBody)
        }
    }

    private fun logHttp(
        path: String,
        method: String,
        source: String,
        status: Int?,
        startedAt: Long,
        body: String?
    ) {
        DiagnosticLog.event(
            "http",
            "request",
            linkedMapOf(
                "path" to path,
                "method" to method,
                "source" to source,
                "status" to status,
                "ms" to System.currentTimeMillis() - startedAt,
                "tier" to tierOf(body)
            )
        )
    }

    private fun tierOf(raw: String?): String? {
        // Only the first match is used. For example, a body {"tier": "gold"} gives "gold". A null
        // body, or one with no such field, gives null.
        return raw?.let { TIER_FIELD.find(it) }?.groupValues?.get(1)
    }

    private fun open(
        path: String,
        method: String,
        deviceId: String,
        source: String,
        timeoutMillis: Int = READ_TIMEOUT_MILLIS
    ): HttpURLConnection {
        // No request is sent yet; the connection is made when responseCode is first read.
        val connection = URL(url(BASE_URL + path)).openConnection() as HttpURLConnection
        connection.requestMethod = method
        // The connect timeout is fixed for every call; only the read timeout varies.
        connection.connectTimeout = 10_000
        connection.readTimeout = timeoutMillis
        connection.setRequestProperty("X-Device-Id", deviceId)
        connection.setRequestProperty("X-Client-Source", source)
        connection.setRequestProperty("Accept", "application/json")
        return connection
    }
}
