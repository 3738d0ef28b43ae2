package com.dalnerel.quoteofday.data.diag

import android.content.Context
import java.io.File
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Process-wide, file-backed diagnostic logging.
 *
 * Events are bounded strings of JSON Lines. Work is queued to a single
 * background writer thread. Callers never receive synchronous I/O errors.
 *
 * Sensitive or unbounded values must never be supplied as fields; keys that
 * would expose them are replaced with [REDACTED].
 *
 * Two independent scopes are kept: [Scope.APP] owns `Diagnostics/` (20 MiB)
 * and [Scope.WIDGET] owns `Diagnostics/widget/` (2 MiB).
 */
object DiagnosticLog {
    /** Schema version written into every record. */
    const val SCHEMA_VERSION = 3

    /** Replacement for any field whose key would expose protected/unbounded data. */
    const val REDACTED = "[redacted]"

    /** Default bounds for records and fields. */
    const val MAX_FIELD_CHARS = 512
    const val MAX_RECORD_BYTES = 64 * 1024

    /** Diagnostic writers the store can manage. */
    enum class Scope(val dirName: String, val maxTotalBytes: Long) {
        APP(dirName = "Diagnostics", maxTotalBytes = 20L * 1024 * 1024),
        WIDGET(dirName = "Diagnostics/widget", maxTotalBytes = 2L * 1024 * 1024)
    }

    /** Fields owned by the envelope; a caller may not override them. */
    private val RESERVED_KEYS = setOf("ts", "v", "cat", "act")

    /** Normalized full-field keys whose values must never be logged. */
    private val SENSITIVE_KEYS = setOf(
        "code",
        "redeemcode",
        "text",
        "quote",
        "sentence",
        "content",
        "body",
        "title",
        "note",
        "lat",
        "lng",
        "latlng",
        "email",
        "uuid",
        "keyid",
        "signature",
        "deviceid",
        "password",
        "secret",
        "token",
        "authorization",
        "assertion",
        "anniversary",
        "anniversarytitles"
    )

    /** If an opaque or compound key contains any of these, treat it as sensitive. */
    private val SENSITIVE_STEMS = listOf(
        "token",
        "password",
        "secret",
        "assertion",
        "authorization",
        "latitude",
        "longitude",
        "deviceid",
        "apikey",
        "attestation",
        "redeemcode"
    )

    /** Common whole-word key aliases for user-entered text or location. */
    private val SENSITIVE_WORDS = setOf("code", "lat", "lng", "latitude", "longitude", "text", "sentence", "quote")

    /**
     * Volatile so that a context installed on one thread is seen by callers on other threads.
     */
    @Volatile
    private var appContext: Context? = null

    /** Capture the application context once so call sites need not pass it. */
    fun install(context: Context) {
        // The first install wins. The raw context is kept only when applicationContext is null.
        if (appContext == null) appContext = context.applicationContext ?: context
    }

    /**
     * Queue an app-scoped diagnostic event. Persistence failures are isolated to
     * the logging worker and never affect caller-visible behavior.
     */
    fun event(
        category: String,
        action: String,
        fields: Map<String, Any?> = emptyMap()
    ) {
        enqueue(context = null, scope = Scope.APP, category, action, fields)
    }

    /** Explicit-context variant; also installs the context. */
    fun event(
        context: Context,
        category: String,
        action: String,
        fields: Map<String, Any?> = emptyMap()
    ) {
        // Install happens first so that later calls without a context can still log.
        install(context)
        enqueue(context, Scope.APP, category, action, fields)
    }

    /**
     * True when [key] names a sensitive value (user text, code, location, or
     * credential).
     */
    fun isSensitive(key: String): Boolean {
        // Case and separators are stripped before matching, so "Redeem_Code" becomes "redeemcode".
        // Stems match as substrings, so "accessToken" is redacted because "accesstoken" contains
        // "token".
        val normalized = key.lowercase().filter(Char::isLetterOrDigit)
        return normalized in SENSITIVE_KEYS ||
            SENSITIVE_STEMS.any { normalized.contains(it) } ||
            keyWords(key).any(SENSITIVE_WORDS::contains)
    }

    /**
     * This splits only on non-alphanumeric characters, not on camelCase. "zip_code" gives ["zip",
     * "code"] and is redacted, while "zipCode" gives ["zipcode"] and is not.
     */
    private fun keyWords(key: String): List<String> {
        val words = ArrayList<String>(2)
        val current = StringBuilder(key.length)
        key.forEach { ch ->
            if (ch.isLetterOrDigit()) {
                current.append(ch.lowercaseChar())
            } else if (current.isNotEmpty()) {
                words += current.toString()
                current.setLength(0)
            }
        }
        if (current.isNotEmpty()) words += current.toString()
        return words
    }

    /** Replace a field's value if its key should never be persisted. */
    fun sanitize(
        fields: Map<String, Any?>,
        maxFieldChars: Int = MAX_FIELD_CHARS
    ): Map<String, Any?> =
        fields.mapValues { (key, value) ->
            if (isSensitive(key)) REDACTED else safeValue(value, maxFieldChars)
        }

    /** Encode one queued event as a single JSON Lines record. */
    fun encode(
        category: String,
        action: String,
        epochMillis: Long,
        fields: Map<String, Any?>,
        maxFieldChars: Int = MAX_FIELD_CHARS
    ): String = buildString(192) {
        append("{\"ts\":")
        // ISO-8601 in UTC, so epochMillis 0 is written as "1970-01-01T00:00:00Z".
        append(quote(Instant.ofEpochMilli(epochMillis).toString()))
        append(",\"v\":")
        append(SCHEMA_VERSION)
        append(",\"cat\":")
        append(quote(category))
        append(",\"act\":")
        append(quote(action))
        // Values are sanitized before reserved keys are skipped. The envelope fields are always
        // written first and cannot be duplicated.
        sanitize(fields, maxFieldChars).forEach { (key, value) ->
            // Caller fields must not override the envelope fields.
            if (key in RESERVED_KEYS) return@forEach
            append(',').append(quote(key)).append(':').append(jsonValue(value))
        }
        append('}')
    }

    private fun enqueue(
        context: Context?,
        scope: Scope,
        category: String,
        action: String,
        fields: Map<String, Any?>
    ) {
        // The explicit context wins, then the installed one. With neither, the event is dropped
        // without error, so events logged before install are lost.
        val context = context?.applicationContext ?: appContext ?: return
        val root = File(context.filesDir, scope.dirName)
        // A single worker thread serializes every append, so one writer never sees concurrent
        // calls.
        executor.execute {
            // runCatching keeps I/O and encoding failures on the worker, so callers never see
            // them.
            runCatching { writerFor(root, scope).append(category, action, fields) }
        }
    }

    /**
     * One writer per directory name. The root and limits from the first call for a scope stay in
     * effect for the life of the process.
     */
    private fun writerFor(root: File, scope: Scope): DiagnosticLogWriter = writers.computeIfAbsent(scope.dirName) {
        DiagnosticLogWriter(root, Limits(maxTotalBytes = scope.maxTotalBytes))
    }

    /**
     * Booleans and numbers pass through untruncated. Enums log their name rather than toString().
     */
    private fun safeValue(value: Any?, maxFieldChars: Int): Any? = when (value) {
        null -> null
        is Boolean,
        is Number -> value
        is Enum<*> -> value.name.take(maxFieldChars)
        else -> value.toString().take(maxFieldChars)
    }

    private fun jsonValue(value: Any?): String = when (value) {
        null -> "null"
        is Boolean -> if (value) "true" else "false"
        is Double -> if (value.isFinite()) value.toString() else "null"
        is Float -> if (value.isFinite()) value.toString() else "null"
        is Number -> value.toString()
        else -> quote(value.toString())
    }

    private fun quote(value: String): String = buildString(value.length + 2) {
        append('"')
        value.forEach { ch ->
            when {
                ch == '\\' -> append("\\\\")
                ch == '"' -> append("\\\"")
                ch == '\n' -> append("\\n")
                ch == '\r' -> append("\\r")
                ch == '\t' -> append("\\t")
                ch.code < 0x20 -> append("\\u").append(ch.code.toString(16).padStart(4, '0'))
                else -> append(ch)
            }
        }
        append('"')
    }

    /**
     * The worker is a daemon thread, so it does not keep the process alive. Events still queued at
     * exit may never be written.
     */
    private val executor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "diagnostic-log").apply { isDaemon = true }
        }
    }
    private val writers = ConcurrentHashMap<String, DiagnosticLogWriter>()

    /** Retention and size bounds for one writer. */
    data class Limits(
        val segmentBytes: Long = 256L * 1024,
        val maxTotalBytes: Long = Scope.APP.maxTotalBytes,
        val maxAgeDays: Int = 7,
        val maxRecordBytes: Int = MAX_RECORD_BYTES,
        val maxFieldChars: Int = MAX_FIELD_CHARS
    )
}
