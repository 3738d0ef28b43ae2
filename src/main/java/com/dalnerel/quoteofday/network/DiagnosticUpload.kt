/*
 * Packs the app's diagnostic archive into a multipart/form-data body, POSTs it over
 * HttpURLConnection and turns the reply into an Uploaded or Failure result. uploadAsync runs
 * upload on a background IO scope and hands the result to the callback on the main thread. upload
 * gets the device id, builds the zip, calls post and logs the outcome. post encodes the body with
 * encodeMultipart and passes the status and response text to parse. The shared inFlight flag lets
 * only one asynchronous upload run at a time.
 */
package com.dalnerel.quoteofday.network

import android.content.Context
import com.dalnerel.quoteofday.data.ConfigStore
import com.dalnerel.quoteofday.data.diag.DiagnosticArchive
import com.dalnerel.quoteofday.data.diag.DiagnosticLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDateTime
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

object DiagnosticUpload {
    const val PATH = "/v1/diagnostics/upload"
    const val PLATFORM = "android"
    /**
     * SupervisorJob keeps one failed upload coroutine from cancelling the scope for later uploads.
     */
    private val uploadScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val inFlight = AtomicBoolean(false)

    sealed interface Result {
        data class Uploaded(val filename: String, val size: Long) : Result
        data class Failure(val status: Int?) : Result
    }

    fun uploadAsync(context: Context, onResult: (Result) -> Unit) {
        // A call made while an upload is running returns at once and never invokes its onResult.
        if (!inFlight.compareAndSet(false, true)) return
        // Keeping the application context, not the caller's, stops the coroutine from holding on
        // to a screen.
        val appContext = context.applicationContext
        uploadScope.launch {
            // Any exception from upload becomes Failure(null), so the flag reset below is always
            // reached.
            val result = runCatching { upload(appContext) }
                .getOrElse { Result.Failure(null) }
            // The flag is cleared before the callback runs, so onResult may start a new upload.
            inFlight.set(false)
            withContext(Dispatchers.Main.immediate) {
                onResult(result)
            }
        }
    }

    suspend fun upload(context: Context): Result {
        DiagnosticLog.event(context, category = "diagnostics", action = "uploadRequested")
        // Without a device id, nothing is packed or sent.
        val deviceId = ConfigStore.ensureDeviceId(context)
            ?: return Result.Failure(null)

        val now = LocalDateTime.now()
        val archive = runCatching {
            DiagnosticArchive.zipBytes(context, now)
        }.getOrElse {
            // The reason "pack" separates archive errors from request errors, which log a status
            // instead.
            DiagnosticLog.event(context, category = "diagnostics", action = "uploadFailed", fields = mapOf("reason" to "pack"))
            return Result.Failure(null)
        }

        return post(deviceId, DiagnosticArchive.fileName(now), archive.bytes).also { result ->
            when (result) {
                is Result.Failure -> DiagnosticLog.event(
                    context,
                    category = "diagnostics",
                    action = "uploadFailed",
                    fields = mapOf("status" to result.status)
                )
                is Result.Uploaded -> DiagnosticLog.event(
                    context,
                    category = "diagnostics",
                    action = "uploadCompleted",
                    fields = mapOf("bytes" to result.size, "entries" to archive.entries)
                )
            }
        }
    }

    private fun post(deviceId: String, fileName: String, zip: ByteArray): Result {
        // A random boundary makes it unlikely that the separator appears inside the zip bytes.
        val boundary = "qod-${UUID.randomUUID()}"
        val body = encodeMultipart(fileName, zip, deviceId, PLATFORM, boundary)
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(QuoteApi.url("https://quote-api.example$PATH"))
                .openConnection() as HttpURLConnection)
            connection.requestMethod = "POST"
            connection.connectTimeout = 10000
            connection.readTimeout = 30000
            connection.doOutput = true
            // Fixed-length mode sends the known body size as Content-Length instead of chunking
            // the body.
            connection.setFixedLengthStreamingMode(body.size)
            connection.setRequestProperty("X-Device-Id", deviceId)
            connection.setRequestProperty("X-Client-Source", "app")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            connection.setRequestProperty("Accept", "application/json")

            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            // Error responses carry their body on the error stream.
            val stream = if (status == HttpURLConnection.HTTP_OK) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            // errorStream can be null; the text is then empty and parse still receives the status.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            parse(status, text)
        } catch (_: IOException) {
            Result.Failure(null)
        } finally {
            connection?.disconnect()
        }
    }

    fun parse(status: Int, raw: String): Result {
        // Every failure after this check carries status 200, so a rejected body is told apart only
        // by the missing Uploaded.
        if (status != HttpURLConnection.HTTP_OK) return Result.Failure(status)
        val json = runCatching { JSONObject(raw) }.getOrElse { return Result.Failure(status) }
        if (!json.optBoolean("ok", false)) return Result.Failure(status)

        val filename = json.optString("filename", "")
        if (filename.isEmpty()) return Result.Failure(status)
        // size_bytes is read first, then size, then 0. For example,
        // {"ok":true,"filename":"a.zip","size":512} gives Uploaded("a.zip", 512).
        val size = json.optLong("size_bytes", json.optLong("size", 0))
        return Result.Uploaded(filename = filename, size = size)
    }

    fun encodeMultipart(
        fileName: String,
        zip: ByteArray,
        deviceId: String,
        platform: String,
        boundary: String,
    ): ByteArray {
        // The buffer is presized to the zip plus 1024 bytes for the part headers.
        val output = ByteArrayOutputStream(zip.size + 1024)
        fun write(value: String) = output.write(value.toByteArray(Charsets.UTF_8))

        write("--$boundary\r\n")
        write("Content-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n")
        write("Content-Type: application/zip\r\n\r\n")
        output.write(zip)
        // The leading CRLF ends the file data, and only the final boundary has the trailing "--".
        write("\r\n--$boundary\r\n")
        write("Content-Disposition: form-data; name=\"device_id\"\r\n\r\n")
        write(deviceId)
        write("\r\n--$boundary\r\n")
        write("Content-Disposition: form-data; name=\"platform\"\r\n\r\n")
        write(platform)
        write("\r\n--$boundary--\r\n")
        return output.toByteArray()
    }

    /**
     * Returns the same fixed text whatever the status.
     */
    fun failureMessage(result: Result.Failure): String {
        return "发送失败，请重试"
    }
}
