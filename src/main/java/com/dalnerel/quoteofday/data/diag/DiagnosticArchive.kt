/*
 * Packages the app-scope diagnostic event files into a zip, written either to any OutputStream or
 * to an in-memory byte array. zipBytes resolves the app-scope directory under filesDir and
 * collects the environment map. writeZip gathers the event files through collectEntries, then
 * writes env.json first and each event file after it. envJson, jsonValue and quote turn the
 * environment map into JSON text without a JSON library, and the entry count returned includes
 * env.json.
 */
package com.dalnerel.quoteofday.data.diag

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets
import kotlin.text.Regex

/**
 * 把 app 域诊断事件打包成一份 zip。
 *
 * 包内容：
 * - env.json —— [DiagnosticEnv.collect] + exportedAt。即使一行事件都没存，它也总会写入，
 *   所以包不会是完全空的。
 * - 根目录下的事件流文件 `diag-v3-*.jsonl`，按文件名排序。
 * - `widget/` 子目录下的事件流文件，条目名加前缀 `widget-`；目录不存在则该段为空。
 *
 * 包名：quote-of-day-diagnostics-yyyyMMdd-HHmm.zip。
 */
object DiagnosticArchive {

    private const val ENV_ENTRY = "env.json"
    private const val WIDGET_DIR = "widget"

    /** 包名日期格式 yyyyMMdd-HHmm。 */
    private val NAME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")

    /** 匹配事件流文件 `diag-v3-<...>.jsonl`。 */
    private val EVENTS_PATTERN: Regex = Regex("^diag-v3-.*\\.jsonl$")

    /** 导出包文件名。 */
    fun fileName(at: LocalDateTime): String =
        "quote-of-day-diagnostics-${NAME_FORMAT.format(at)}.zip"

    /**
     * diag 根目录下文件的 `(zip 内条目名, 源文件)` 对。
     * 不匹配 EVENTS_PATTERN 的文件（如 `*.tmp`）被排除。
     * 顺序：
     *  - 根目录 events（app 域）在前；
     *  - `widget/` 事件在后，前缀 `widget-`，不与根目录条目撞名。
     */
    fun collectEntries(root: File): List<Pair<String, File>> {
        val entries = mutableListOf<Pair<String, File>>()
        // listFiles returns null when the directory is missing or unreadable, so the ?. chain just
        // adds no entries in that case. Sorting by name keeps the entry order the same between
        // exports.
        root.listFiles { f -> f.isFile && f.name.matches(EVENTS_PATTERN) }
            ?.sortedBy { it.name }?.forEach { entries.add(it.name to it) }
        // The prefix keeps a widget file from clashing with a root file of the same name:
        // widget/diag-v3-a.jsonl becomes the entry widget-diag-v3-a.jsonl.
        File(root, WIDGET_DIR).listFiles { f -> f.isFile && f.name.matches(EVENTS_PATTERN) }
            ?.sortedBy { it.name }?.forEach { entries.add("widget-${it.name}" to it) }
        return entries
    }

    /**
     * 在内存里把 zip 打包，并把字节和条目数返回给调用方。
     */
    fun zipBytes(context: Context, at: LocalDateTime): Packed {
        val env = DiagnosticEnv.collect(context)
        val root = File(context.filesDir, DiagnosticLog.Scope.APP.dirName)
        val buffer = ByteArrayOutputStream()
        val entries = writeZip(buffer, root, env, at)
        // The bytes are read only after writeZip returns, because closing the ZipOutputStream
        // writes the zip's central directory. Bytes taken any earlier would form an incomplete
        // archive.
        val bytes = buffer.toByteArray()
        check(bytes.isNotEmpty()) { "empty zip" }   // 理论不可能（至少有 env.json）
        return Packed(bytes, entries)
    }

    /** 把诊断写成 zip；返回 entries 数（含 env.json）。 */
    fun writeZip(target: OutputStream, root: File, env: Map<String, Any?>, at: LocalDateTime): Int {
        val sources = collectEntries(root)
        // use closes the ZipOutputStream, which also closes target, so the caller cannot write
        // more to target afterwards.
        ZipOutputStream(target).use { zip ->
            zip.putNextEntry(ZipEntry(ENV_ENTRY))
            zip.write(envJson(env, at).toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            for ((name, file) in sources) {
                zip.putNextEntry(ZipEntry(name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        // The count is env.json plus one per event file, so with no event files the result is 1.
        return sources.size + 1
    }

    // ---- env 的零依赖 JSON 序列化 ----

    fun envJson(fields: Map<String, Any?>, at: LocalDateTime? = null): String {
        val sb = StringBuilder(512)
        sb.append("{\n")
        // exportedAt comes first, written with LocalDateTime.toString in ISO-8601 local form. It
        // is skipped entirely when at is null.
        if (at != null) sb.append("  ").append(quote("exportedAt")).append(": ")
            .append(quote(at.toString())).append(",\n")
        val keys = fields.keys.toList()
        keys.forEachIndexed { i, key ->
            sb.append("  ").append(quote(key)).append(": ").append(jsonValue(fields[key]))
            // The comma is left out after the last key, so the object has no separator before its
            // closing brace.
            if (i != keys.lastIndex) sb.append(',')
            sb.append('\n')
        }
        sb.append("}\n")
        return sb.toString()
    }

    /** env 值 = 平铺标量。非有限浮点（JSON 无法表示）降级成 null。 */
    private fun jsonValue(value: Any?): String = when (value) {
        null -> "null"
        is Boolean -> value.toString()
        is Int -> value.toString()
        is Long -> value.toString()
        is Float -> if (value.isFinite()) value.toString() else "null"
        is Double -> if (value.isFinite()) value.toString() else "null"
        is Number -> value.toString()     // Short / Byte 等
        else -> quote(value.toString())
    }

    private fun quote(value: String): String {
        val sb = StringBuilder(value.length + 2)
        sb.append('"')
        for (ch in value) when (ch) {
            '"' -> sb.append("\\\"")
            '\\' -> sb.append("\\\\")
            '\n' -> sb.append("\\n")
            '\r' -> sb.append("\\r")
            '\t' -> sb.append("\\t")
            else -> if (ch < ' ') sb.append("\\u").append(ch.code.toString(16).padStart(4, '0')) else sb.append(ch)
        }
        sb.append('"')
        return sb.toString()
    }

    /** 在内存里构建 zip 的结果 —— 字节 + 条目计数。 */
    data class Packed(val bytes: ByteArray, val entries: Int)
}
