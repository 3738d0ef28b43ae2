/*
 * Reads and writes the widget's two local JSON files, the day's quote payload and the user config,
 * in the directory chosen by storageDir. Incoming payload text must pass parsePayload before
 * savePayload will store it. savePayload replaces the stored payload only when the new date sorts
 * later, or when the same date moves to the plus tier, writing a synced temp file and then
 * renaming it. Config loading turns any missing file or parse failure into Config(null, null), and
 * deviceId reads the same config file on its own.
 */
package com.dalnerel.quoteofday.widget

import android.content.Context
import com.dalnerel.quoteofday.data.AppearanceJson
import java.io.File
import java.time.Instant
import java.time.OffsetDateTime
import org.json.JSONObject

/**
 * 小部件本地数据（当日内容与用户配置）的 JSON 读写，用 org.json。
 */
object WidgetDataStore {

    data class QuoteEntry(
        val text: String,
        val author: String,
        val work: String?,
    )

    data class DayPayload(
        val date: String,
        val tier: String,
        val quote: QuoteEntry,
        val moods: Map<String, QuoteEntry>,
        val yi: String,
        val ji: String,
    )

    /**
     * 小部件外观。
     */
    data class SizeAppearance(
        val themeIndex: Int = 0,
        val fontId: String = "default",
        val alignment: String = "leading",
        val isItalic: Boolean = false,
        val isBold: Boolean = false,
        val isPoeticBreak: Boolean = false,
        val isGlow: Boolean = false,
        val quoteInkId: String? = null,
    )

    data class Config(
        val selectedMood: String?,
        val plusExpiresAt: Long?,
        val appearanceScope: String = "global",
        val globalAppearance: SizeAppearance = SizeAppearance(),
        val perSizeAppearance: Map<String, SizeAppearance> = emptyMap(),
    ) {
        /**
         * False when no expiry is stored; otherwise true only while the expiry in epoch
         * milliseconds is strictly after the current clock, checked again on every read.
         */
        val isPlusActive: Boolean
            get() {
                val expiry = plusExpiresAt ?: return false
                return expiry > System.currentTimeMillis()
            }
    }

    /**
     * 数据目录：
     * - 优先 `filesDir/daily-oracle/daily-oracle/`
     * - 不存在时回退到 `filesDir/daily-oracle/`
     * - 两者都不存在则创建并返回前者
     */
    fun storageDir(context: Context): File {
        val preferred = File(File(context.filesDir, "daily-oracle"), "daily-oracle")
        val fallback = File(context.filesDir, "daily-oracle")
        // An existing nested directory wins over the outer one; only when neither exists is the
        // nested path created.
        if (preferred.isDirectory) return preferred
        if (fallback.isDirectory) return fallback
        preferred.mkdirs()
        return preferred
    }

    private fun payloadFile(context: Context) = File(storageDir(context), "day_payload.json")

    private fun configFile(context: Context) = File(storageDir(context), "user_config.json")

    /**
     * Fixed content built in memory; nothing here writes it to disk.
     */
    val placeholderPayload = DayPayload(
        date = "",
        tier = "free",
        quote = QuoteEntry(
            text = "我只对人说他们自己的故事。",
            author = "C.S.刘易斯",
            work = "纳尼亚传奇",
        ),
        moods = emptyMap(),
        yi = "认真听",
        ji = "替人发言",
    )

    fun loadTodayPayload(context: Context): DayPayload? {
        val f = payloadFile(context)
        // A missing file gives null without reading; read or parse failures also give null.
        if (!f.exists()) return null
        return try {
            parsePayload(f.readText())
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Each of these helpers reads and parses the payload file again.
     */
    fun localPayloadDate(context: Context): String? = loadTodayPayload(context)?.date

    fun localPayloadTier(context: Context): String? = loadTodayPayload(context)?.tier

    fun parsePayload(raw: String): DayPayload? {
        return try {
            val root = JSONObject(raw)
            val q = root.getJSONObject("quote")
            val quote = QuoteEntry(
                text = q.getString("text"),
                author = q.optString("author"),
                work = q.optString("work").takeIf { it.isNotEmpty() },
            )
            // Moods are optional, but every entry present must be an object with text, or the
            // whole parse returns null.
            val moodsObj = root.optJSONObject("moods")
            val moods = mutableMapOf<String, QuoteEntry>()
            if (moodsObj != null) {
                val keys = moodsObj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val m = moodsObj.getJSONObject(k)
                    moods[k] = QuoteEntry(
                        text = m.getString("text"),
                        author = m.optString("author"),
                        work = m.optString("work").takeIf { it.isNotEmpty() },
                    )
                }
            }
            // date is required, and a missing tier defaults to "free".
            DayPayload(
                date = root.getString("date"),
                tier = root.optString("tier", "free"),
                quote = quote,
                moods = moods,
                yi = root.optString("yi"),
                ji = root.optString("ji"),
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 校验 JSON 后比较 date/tier，仅在日期更新或同日升级为 plus 时写入；
     * 先写临时文件并 fsync，再原子替换。无法解析的内容不落盘。
     */
    fun savePayload(context: Context, raw: String): Boolean {
        val newP = parsePayload(raw) ?: return false
        val old = loadTodayPayload(context)
        if (old != null) {
            // Dates are compared as plain strings, so a new payload whose date sorts lower than
            // the stored one is rejected.
            if (newP.date < old.date) return false
            // On the same date, only a non-plus to plus upgrade is written; an identical tier or a
            // downgrade returns false.
            if (newP.date == old.date &&
                !(newP.tier == "plus" && old.tier != "plus")
            ) {
                return false
            }
        }
        val target = payloadFile(context)
        // The temp file sits in the target's own directory, so the rename stays within one
        // directory.
        val tmp = File(target.parentFile, target.name + ".tmp")
        return try {
            tmp.outputStream().use { out ->
                out.write(raw.toByteArray(Charsets.UTF_8))
                // Syncing forces the bytes to storage before the rename makes them visible as the
                // payload.
                out.fd.sync()
            }
            // The result is whether the rename succeeded.
            tmp.renameTo(target)
        } catch (_: Exception) {
            // A write failure removes the temp file and leaves the existing payload untouched.
            tmp.delete()
            false
        }
    }

    /** 解析 ISO-8601 格式的 `plus_expires_at`；解析失败返回 null。 */
    fun parsePlusExpiry(raw: String): Long? {
        val t = raw.trim()
        if (t.isEmpty()) return null
        // Instant.parse handles the UTC form; OffsetDateTime covers explicit offsets; if both
        // fail, the result is null.
        return runCatching { Instant.parse(t).toEpochMilli() }.getOrNull()
            ?: runCatching { OffsetDateTime.parse(t).toInstant().toEpochMilli() }.getOrNull()
    }

    fun parseConfig(raw: String): Config {
        return try {
            val j = JSONObject(raw)
            Config(
                selectedMood = j.optString("selected_mood").takeIf { it.isNotEmpty() },
                plusExpiresAt = j.optString("plus_expires_at").takeIf { it.isNotEmpty() }?.let {
                    parsePlusExpiry(it)
                },
            ).let { c ->
                val ap = AppearanceJson.read(j)
                c.copy(
                    appearanceScope = ap.scope.key,
                    globalAppearance = ap.global,
                    perSizeAppearance = ap.slots.entries.associate { (slot, app) -> slot.configKey to app },
                )
            }
        } catch (_: Exception) {
            Config(null, null)
        }
    }

    fun loadConfig(context: Context): Config {
        val f = configFile(context)
        if (!f.exists()) return Config(null, null)
        return try {
            parseConfig(f.readText())
        } catch (_: Exception) {
            Config(null, null)
        }
    }

    /**
     * Reads device_id straight from the raw config JSON, because Config has no field for it; empty
     * or unreadable gives null.
     */
    fun deviceId(context: Context): String? {
        val f = configFile(context)
        if (!f.exists()) return null
        return try {
            JSONObject(f.readText()).optString("device_id").takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }
}
