package com.dalnerel.quoteofday.data

import android.content.Context
import com.dalnerel.quoteofday.card.AppearanceField
import com.dalnerel.quoteofday.card.AppearanceScope
import com.dalnerel.quoteofday.card.ThemeCatalog
import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.widget.WidgetDataStore
import java.io.File
import java.util.UUID
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Read-modify-write store for the config file.
 *
 * Every change reads the current file, changes one owned field, writes a
 * complete replacement file, then reads WidgetDataStore.Config back from
 * disk. Nobody gets a cached AppearanceProfile that can drift away from the
 * file.
 */
object ConfigStore {
    private const val DAILY_REMINDER_ENABLED = "daily_reminder_enabled"
    private const val DAILY_REMINDER_HOUR = "daily_reminder_hour"
    private const val DAILY_REMINDER_MINUTE = "daily_reminder_minute"
    private const val FESTIVALS_ENABLED = "festivals_enabled"
    private const val LOCATION_ENABLED = "location_enabled"
    private const val FIRST_LAUNCH_LETTER_SHOWN = "first_launch_letter_shown"
    const val PLUS_EXPIRES_AT = "plus_expires_at"

    /** Stable per-install identity. Uses the derived device id when one is
     *  available, otherwise a random UUID. Returns the stored device_id, or
     *  null when the config file could not be written. */
    suspend fun ensureDeviceId(context: Context): String? {
        val derived = DeviceIdentity.deriveDeviceId(context)
        val mirror = WidgetDataStore.deviceId(context)
        // The stored id is returned without taking the lock when there is no derived id or it
        // matches. A derived id that differs from the stored one falls through and replaces it.
        if (mirror != null && (derived == null || derived == mirror)) return mirror

        return OracleFiles.writeLock.withLock {
            // Re-check under the lock; another writer may have stored it already.
            val current = WidgetDataStore.deviceId(context)
            // Same test as the lock-free path, repeated because another writer may have stored an
            // id between the first check and acquiring the lock.
            if (current != null && (derived == null || derived == current)) {
                current
            } else {
                val file = OracleFiles.configFile(context)
                val json = readConfigFile(file) ?: JSONObject()
                // The first write of a fresh file also fills in the settings flag defaults, so the
                // file never holds a device_id without them.
                ensureFlagsIn(json)

                val nextId = derived ?: UUID.randomUUID().toString()
                json.put("device_id", nextId)
                if (OracleFiles.writeAtomically(file, json.toString(2))) {
                    // Returns what WidgetDataStore.deviceId reads after the write rather than
                    // nextId, so the caller sees the same value as every other reader of the file.
                    WidgetDataStore.deviceId(context)
                } else {
                    null
                }
            }
        }
    }

    suspend fun update(
        context: Context,
        block: (JSONObject) -> Unit,
    ): WidgetDataStore.Config = OracleFiles.writeLock.withLock {
        val file = OracleFiles.configFile(context)
        updateFile(file, block)
        // The returned Config is read back from disk after the write, not built from the edited
        // JSONObject.
        WidgetDataStore.loadConfig(context)
    }

    /** Read-modify-write a config file atomically. Start from the existing file
     *  so every unknown key survives; write the replacement only after the full
     *  document has been rendered successfully. */
    internal fun updateFile(file: File, block: (JSONObject) -> Unit) {
        // A missing or unparseable file counts as an empty object, so an unparseable file is
        // replaced by one built only from the defaults and this change.
        val json = readConfigFile(file) ?: JSONObject()
        ensureFlagsIn(json)
        block(json)
        OracleFiles.writeAtomically(file, json.toString(2))
    }

    /**
     * Returns null both for a missing file and for text that is not a valid JSON object.
     */
    private fun readConfigFile(file: File): JSONObject? =
        if (!file.exists()) null else runCatching { JSONObject(file.readText()) }.getOrNull()

    // ---- Typed mutators for single appearance fields. Every setter calls
    //      setField with a field-specific transform, so all of them go through
    //      AppearanceJson.write inside one `update` transaction. -------------
    suspend fun setFont(context: Context, family: HomeFamily, fontId: String?): WidgetDataStore.Config =
        setField(context, family, AppearanceField.FONT) { it.copy(fontId = fontId?.takeIf { it.isNotEmpty() } ?: "default") }

    suspend fun setAlignment(context: Context, family: HomeFamily, alignment: String?): WidgetDataStore.Config =
        setField(context, family, AppearanceField.ALIGNMENT) { it.copy(alignment = alignment ?: "leading") }

    suspend fun setItalic(context: Context, family: HomeFamily, value: Boolean): WidgetDataStore.Config =
        setField(context, family, AppearanceField.ITALIC) { it.copy(isItalic = value) }

    suspend fun setBold(context: Context, family: HomeFamily, value: Boolean): WidgetDataStore.Config =
        setField(context, family, AppearanceField.BOLD) { it.copy(isBold = value) }

    suspend fun setPoeticBreak(context: Context, family: HomeFamily, value: Boolean): WidgetDataStore.Config =
        setField(context, family, AppearanceField.POETIC_BREAK) { it.copy(isPoeticBreak = value) }

    suspend fun setGlow(context: Context, family: HomeFamily, value: Boolean): WidgetDataStore.Config =
        setField(context, family, AppearanceField.GLOW) { it.copy(isGlow = value) }

    /**
     * An empty id is stored as null, which clears the ink. setFont instead maps null or empty to
     * "default".
     */
    suspend fun setInk(context: Context, family: HomeFamily, inkId: String?): WidgetDataStore.Config =
        setField(context, family, AppearanceField.INK) { it.copy(quoteInkId = inkId?.takeIf { it.isNotEmpty() }) }

    suspend fun setTheme(context: Context, family: HomeFamily, themeIndex: Int): WidgetDataStore.Config =
        setField(context, family, AppearanceField.THEME) {
            // The index passes through themeFor with the slot's family. normalizeThemes applies
            // the same mapping to correct indexes already stored.
            it.copy(themeIndex = com.dalnerel.quoteofday.card.ThemeCatalog.themeFor(themeIndex, family))
        }

    /** Corrects any stored profile whose slot is pointing at a theme from a
     *  different family than the slot's own family. Returns a map of
     *  corrections (before to after); empty if no corrections were needed.
     *  Idempotent. Runs under the write lock, so a setter writing at the same time is not
     *  overwritten. */
    suspend fun normalizeThemes(context: Context): Map<HomeFamily, Pair<Int, Int>> = OracleFiles.writeLock.withLock {
        val corrected = mutableMapOf<HomeFamily, Pair<Int, Int>>()
        val file = OracleFiles.configFile(context)
        // With no readable file there is nothing to correct, and no file is created.
        val json = readConfigFile(file) ?: return@withLock corrected
        // Apply all corrections to one document and write it once.
        var dirty = false
        for (family in HomeFamily.entries) {
            // The profile is read again on every pass, so each family sees the corrections already
            // applied to json in earlier passes.
            val profile = AppearanceJson.read(json)
            // A slot that cannot be read is treated as theme index 0.
            val before = runCatching { profile.slot(family).themeIndex }.getOrDefault(0)
            val after = com.dalnerel.quoteofday.card.ThemeCatalog.themeFor(before, family)
            if (after != before) {
                AppearanceJson.write(json, profile, family, AppearanceField.THEME) {
                    it.copy(themeIndex = after)
                }
                corrected[family] = before to after
                dirty = true
            }
        }
        // The file is rewritten only when at least one family changed. A run that finds nothing
        // leaves it untouched.
        if (dirty) OracleFiles.writeAtomically(file, json.toString(2))
        corrected
    }

    // ---- Plus entitlement field. -------------------------------------------

    /** Stamp the current Plus expiry. */
    suspend fun setPlusExpiresAt(context: Context, isoString: String): WidgetDataStore.Config =
        update(context) { it.put(PLUS_EXPIRES_AT, isoString) }

    /** Remove the stored Plus expiry. */
    suspend fun clearPlusExpiresAt(context: Context): WidgetDataStore.Config =
        update(context) { it.remove(PLUS_EXPIRES_AT) }

    // ---- Settings fields. Read methods read the config file directly.

    /** Settings toggles, with their defaults. */
    data class SettingsFlags(
        val dailyReminderEnabled: Boolean = false,
        val festivalsEnabled: Boolean = true,
        val locationEnabled: Boolean = false,
    )

    fun settingsFlags(context: Context): SettingsFlags {
        val json = readConfigFile(OracleFiles.configFile(context))
        return settingsFlagsOf(json)
    }

    internal fun settingsFlagsOf(json: JSONObject?): SettingsFlags {
        // A missing or unreadable file yields all defaults: reminder off, festivals on, location
        // off.
        if (json == null) return SettingsFlags()
        return SettingsFlags(
            dailyReminderEnabled = json.optBoolean(DAILY_REMINDER_ENABLED, SettingsFlags().dailyReminderEnabled),
            festivalsEnabled = json.optBoolean(FESTIVALS_ENABLED, SettingsFlags().festivalsEnabled),
            locationEnabled = json.optBoolean(LOCATION_ENABLED, SettingsFlags().locationEnabled),
        )
    }

    internal fun ensureFlagsIn(json: JSONObject) {
        val defaults = SettingsFlags()
        // Only absent keys are filled. Any existing value is kept as it is, whatever its type.
        if (!json.has(DAILY_REMINDER_ENABLED)) json.put(DAILY_REMINDER_ENABLED, defaults.dailyReminderEnabled)
        if (!json.has(FESTIVALS_ENABLED)) json.put(FESTIVALS_ENABLED, defaults.festivalsEnabled)
        if (!json.has(LOCATION_ENABLED)) json.put(LOCATION_ENABLED, defaults.locationEnabled)
    }

    internal fun ensureFlagsFile(file: File): Boolean {
        val existing = readConfigFile(file)
        val before = existing?.toString(2)
        val json = existing ?: JSONObject()
        ensureFlagsIn(json)
        val after = json.toString(2)
        // Compares the rendered text before and after. A file that already has all three keys
        // returns false and is not rewritten. A missing file has no "before" text, so it is always
        // written.
        if (after == before) return false
        return OracleFiles.writeAtomically(file, after)
    }

    /**
     * Runs under writeLock so the fill-in cannot interleave with another read-modify-write. The
     * flags are then re-read from the file just written.
     */
    suspend fun ensureSettingsFlags(context: Context): SettingsFlags = OracleFiles.writeLock.withLock {
        val file = OracleFiles.configFile(context)
        ensureFlagsFile(file)
        val json = readConfigFile(file)
        settingsFlagsOf(json)
    }

    suspend fun setDailyReminderEnabled(context: Context, value: Boolean): WidgetDataStore.Config =
        update(context) { it.put(DAILY_REMINDER_ENABLED, value) }

    /**
     * Default reminder time is 08:00.
     */
    data class ReminderTime(val hour: Int = 8, val minute: Int = 0)

    fun reminderTime(context: Context): ReminderTime {
        val json = readConfigFile(OracleFiles.configFile(context))
        return reminderTimeOf(json)
    }

    internal fun reminderTimeOf(json: JSONObject?): ReminderTime {
        val dft = ReminderTime()
        if (json == null) return dft
        val hour = json.optInt(DAILY_REMINDER_HOUR, dft.hour)
        val minute = json.optInt(DAILY_REMINDER_MINUTE, dft.minute)
        // If either part is out of range, both reset to the default. For example, hour 25 and
        // minute 30 read as 08:00.
        return if (hour !in 0..23 || minute !in 0..59) dft else ReminderTime(hour, minute)
    }

    /**
     * Values are not range-checked here. Out-of-range values are stored and later read back as the
     * default by reminderTimeOf.
     */
    suspend fun setReminderTime(context: Context, hour: Int, minute: Int): WidgetDataStore.Config =
        update(context) {
            it.put(DAILY_REMINDER_HOUR, hour)
            it.put(DAILY_REMINDER_MINUTE, minute)
        }

    suspend fun setFestivalsEnabled(context: Context, value: Boolean): WidgetDataStore.Config =
        update(context) { it.put(FESTIVALS_ENABLED, value) }

    suspend fun setLocationEnabled(context: Context, value: Boolean): WidgetDataStore.Config =
        update(context) { it.put(LOCATION_ENABLED, value) }

    fun firstLaunchLetterShown(context: Context): Boolean =
        firstLaunchLetterShownOf(readConfigFile(OracleFiles.configFile(context)))

    /**
     * A missing file or key reads as not yet shown.
     */
    internal fun firstLaunchLetterShownOf(json: JSONObject?): Boolean =
        json?.optBoolean(FIRST_LAUNCH_LETTER_SHOWN, false) ?: false

    suspend fun markFirstLaunchLetterShown(context: Context): WidgetDataStore.Config =
        update(context) { it.put(FIRST_LAUNCH_LETTER_SHOWN, true) }

    // ---- Scope change for the whole appearance profile, in the same
    //      read-modify-write shape as the typed setters above. ----
    suspend fun setAppearanceScope(context: Context, scope: AppearanceScope, currentFamily: HomeFamily): WidgetDataStore.Config =
        update(context) { json ->
            AppearanceJson.writeScope(json, AppearanceJson.read(json).withScope(scope, currentFamily))
        }

    /** Single-slot edit. Reads the current AppearanceProfile from `json`,
     *  mutates the (family, field) cell via `mutate`, and writes back into
     *  `json` so the surrounding [update] transaction persists it. */
    private suspend fun setField(
        context: Context,
        family: HomeFamily,
        field: AppearanceField,
        mutate: (WidgetDataStore.SizeAppearance) -> WidgetDataStore.SizeAppearance,
    ): WidgetDataStore.Config = update(context) { json ->
        AppearanceJson.write(
            json = json,
            profile = AppearanceJson.read(json),
            family = family,
            field = field,
            mutate = mutate,
        )
    }
}
