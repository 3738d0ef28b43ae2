/*
 * Builds a flat, insertion-ordered map describing the device, OS, display and app, and records it
 * as an env/snapshot diagnostic event; DiagnosticArchive uses the same map for env.json. Helpers
 * derive a short hash of the device ID, a ROM label from the display string plus vendor
 * properties, and a slot-number-to-size map from the widget_slots preferences.
 */
package com.dalnerel.quoteofday.data.diag

import android.content.Context
import android.os.Build
import com.dalnerel.quoteofday.widget.WidgetDataStore
import java.security.MessageDigest
import java.util.Locale
import java.util.TimeZone
import kotlin.text.Charsets
import kotlin.text.Regex

/**
 * 采集「环境快照」：设备、系统、屏幕、app 版本等。
 *
 * 隐私：设备 ID 只以短哈希 deviceHash（SHA-256 的前 16 个十六进制字符）形式出现。
 */
object DiagnosticEnv {

    /** 把环境快照作为 env/snapshot 事件写入诊断日志。 */
    fun record(context: Context) {
        DiagnosticLog.install(context)
        // collect runs on every call, so each recorded snapshot holds the values current at that
        // moment.
        DiagnosticLog.event(context, "env", "snapshot", collect(context))
    }

    // ---- 采集 ----

    fun collect(context: Context): Map<String, Any?> {
        val dm = context.resources.displayMetrics
        val cfg = context.resources.configuration
        // linkedMapOf keeps insertion order, so env.json lists the keys in the order written here.
        return linkedMapOf(
            "manufacturer" to Build.MANUFACTURER,
            "brand" to Build.BRAND,
            "model" to Build.MODEL,
            "device" to Build.DEVICE,
            "androidRelease" to Build.VERSION.RELEASE,
            "sdkInt" to Build.VERSION.SDK_INT,
            "romName" to romName(Build.DISPLAY, emptyMap()),
            "abi" to Build.SUPPORTED_ABIS.firstOrNull(),
            "locale" to Locale.getDefault().toLanguageTag(),
            "timeZone" to TimeZone.getDefault().id,
            "screenWidthPx" to dm.widthPixels,
            "screenHeightPx" to dm.heightPixels,
            "densityDpi" to dm.densityDpi,
            "fontScale" to cfg.fontScale,
            "appVersionName" to "1.1.2",
            "versionCode" to 6,
            // 哈希形式的设备 ID：便于区分设备，又不暴露原始值。
            "deviceHash" to deviceHash(WidgetDataStore.deviceId(context)),
        )
    }

    /** deviceId 的 SHA-256 十六进制串取前 16 位；空或 null 时返回 null。 */
    fun deviceHash(deviceId: String?): String? {
        if (deviceId.isNullOrEmpty()) return null
        val digest = MessageDigest.getInstance("SHA-256").digest(deviceId.toByteArray(Charsets.UTF_8))
        // Each byte is masked to 0..255 and padded to two hex digits, giving 64 characters in all.
        // take(16) keeps the hex of the first 8 bytes.
        return digest.joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }.take(16)
    }

    /**
     * 拼出 ROM 名：display 加上第一个非空的厂商 ROM 属性（"<ROM 名> <版本>"）。
     * 只有其中一个时取那一个。
     */
    fun romName(display: String?, properties: Map<String, String>): String? {
        // The first key in list order whose value is non-empty wins. For example,
        // {ro.miui.ui.version.name: V14} gives "MIUI V14".
        val known = VENDOR_ROM_PROPS.firstNotNullOfOrNull { (key, label) ->
            properties[key]?.takeIf { it.isNotEmpty() }?.let { "$label $it" }
        }
        return when {
            display.isNullOrEmpty() -> known
            // When both are present, display "ABC" with that property yields "ABC (MIUI V14)".
            known != null -> "$display ($known)"
            else -> display
        }
    }

    /** 厂商 ROM 版本属性键 → ROM 名，按顺序取第一个命中的。 */
    private val VENDOR_ROM_PROPS = listOf(
        "ro.mi.os.version.name" to "HyperOS",
        "ro.miui.ui.version.name" to "MIUI",
        "ro.build.version.opporom" to "ColorOS",
        "ro.build.version.emui" to "EMUI",
        "ro.build.version.harmony" to "HarmonyOS",
        "ro.vivo.os.version" to "OriginOS",
        "ro.oneplus.version" to "OxygenOS",
    )

    // ---- 桌面小组件 slot ----

    private const val SLOT_PREFS = "widget_slots"

    /** 读取 widget_slots 偏好，映射为 `slot 编号 → "宽x高"`。 */
    fun widgetSlots(context: Context): Map<Int, String> {
        val prefs = context.getSharedPreferences(SLOT_PREFS, Context.MODE_PRIVATE).all
        return slotsFrom(prefs)
    }

    /**
     * 按 `minW<N>` 键找出 slot 编号（升序），映射为 `"宽x高"`；
     * 宽取正的 minW，否则取 maxW；高取正的 minH，否则取 maxH。
     */
    fun slotsFrom(values: Map<String, *>): Map<Int, String> =
        values.keys
            .mapNotNull { PORTRAIT_WIDTH_KEY.find(it)?.groupValues?.get(1)?.toInt() }
            .sorted()
            .associateWith { i ->
                "${picked(values, "minW$i", "maxW$i")}x${picked(values, "minH$i", "maxH$i")}"
            }

    /**
     * A missing, non-Int or non-positive portrait value falls back to the landscape value as it
     * is, and to 0 if that is missing or not an Int. For example, minW3=0, maxW3=250 and minH3=110
     * give slot 3 the value "250x110".
     */
    private fun picked(prefs: Map<String, Any?>, portrait: String, landscape: String): Int =
        (prefs[portrait] as? Int)?.takeIf { it > 0 } ?: (prefs[landscape] as? Int) ?: 0

    private val PORTRAIT_WIDTH_KEY = Regex("^minW(\\d+)$")
}
