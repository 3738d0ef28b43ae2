/*
 * Translates appearance settings between a JSONObject and an AppearanceProfile. The JSON holds a
 * scope key, a global block and per-size blocks keyed by HomeFamily.configKey. read builds the
 * profile and falls back to root-level keys when no global block exists. write lets the profile
 * apply a change, then copies only the changed field into either the global block or one size
 * block, as the profile decides. writeScope stores the scope and rewrites typography everywhere.
 * All writes change the passed object in place and create missing blocks as needed.
 */
package com.dalnerel.quoteofday.data

import com.dalnerel.quoteofday.card.AppearanceField
import com.dalnerel.quoteofday.card.AppearanceProfile
import com.dalnerel.quoteofday.card.AppearanceScope
import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.widget.WidgetDataStore
import org.json.JSONObject

/**
 * Codec plus write rules for the appearance settings stored in a JSON object.
 * A per-field write inside separate mode writes only that one field into
 * that size's slot.
 */
internal object AppearanceJson {
    /**
     * Top-level keys of the stored JSON object.
     */
    private const val GLOBAL = "global_appearance"
    private const val PER_SIZE = "per_size_appearance"
    private const val SCOPE = "appearance_scope"

    // Keys inside a global or size slot object.
    private const val THEME = "theme_index"
    private const val FONT = "font_id"
    private const val ALIGNMENT = "alignment"
    private const val ITALIC = "is_italic"
    private const val BOLD = "is_bold"
    private const val POETIC_BREAK = "is_poetic_break"
    private const val GLOW = "is_glow"
    private const val INK = "quote_ink_id"

    /**
     * A family gets a slot only if its block exists. The persisted set keeps just the slots that
     * also hold a typography key. For example, {"theme_index":2} yields a slot but does not count
     * as persisted, because theme and ink are not typography keys.
     */
    fun read(json: JSONObject): AppearanceProfile {
        val perSize = json.optJSONObject(PER_SIZE)
        val slots = HomeFamily.entries.mapNotNull { family ->
            perSize?.optJSONObject(family.configKey)?.let { family to slotOf(it) }
        }.toMap()
        // A missing scope key reaches AppearanceScope.from as an empty string.
        val scope = AppearanceScope.from(json.optString(SCOPE))
        val global = json.optJSONObject(GLOBAL)?.let(::slotOf) ?: legacyGlobal(json)
        val persisted = slots.keys.filter { family ->
            perSize?.optJSONObject(family.configKey)?.let(::hasTypography) == true
        }.toSet()
        return AppearanceProfile(scope, global, slots, persisted)
    }

    fun write(
        json: JSONObject,
        profile: AppearanceProfile,
        family: HomeFamily,
        field: AppearanceField,
        mutate: (WidgetDataStore.SizeAppearance) -> WidgetDataStore.SizeAppearance
    ) {
        // next is the whole profile after the change, but only the value of field is copied out of
        // it.
        val next = profile.written(family, field, mutate)
        if (profile.writesToGlobal(field)) {
            putField(globalObject(json), field, next.global)
        } else {
            putField(sizeSlotObject(json, family), field, next.slot(family))
        }
    }

    /** Records the scope and writes the typography of the global block and every size slot. */
    fun writeScope(json: JSONObject, profile: AppearanceProfile) {
        json.put(SCOPE, profile.scope.key)
        // Theme index and ink are left as stored, since writeTypography covers only the six
        // typography keys.
        writeTypography(globalObject(json), profile.global)
        for ((size, slot) in profile.slots) {
            writeTypography(sizeSlotObject(json, size), slot)
        }
    }

    /**
     * Whether a size slot object carries any typography key at all.
     */
    private fun hasTypography(obj: JSONObject): Boolean =
        obj.has(FONT) || obj.has(ALIGNMENT) || obj.has(ITALIC) ||
            obj.has(BOLD) || obj.has(POETIC_BREAK) || obj.has(GLOW)

    /**
     * The global block is created and attached on first use, so later reads find it instead of the
     * legacy root keys.
     */
    private fun globalObject(json: JSONObject): JSONObject =
        json.optJSONObject(GLOBAL) ?: JSONObject().also { json.put(GLOBAL, it) }

    private fun sizeSlotObject(json: JSONObject, size: HomeFamily): JSONObject {
        // Both the per-size container and the family's block are created if absent, so the written
        // slot appears in the next read.
        val perSize = json.optJSONObject(PER_SIZE) ?: JSONObject().also { json.put(PER_SIZE, it) }
        return perSize.optJSONObject(size.configKey) ?: JSONObject().also { perSize.put(size.configKey, it) }
    }

    private fun putField(obj: JSONObject, field: AppearanceField, slot: WidgetDataStore.SizeAppearance) {
        when (field) {
            AppearanceField.THEME -> obj.put(THEME, slot.themeIndex)
            AppearanceField.FONT -> obj.put(FONT, slot.fontId)
            AppearanceField.ALIGNMENT -> obj.put(ALIGNMENT, slot.alignment)
            AppearanceField.ITALIC -> obj.put(ITALIC, slot.isItalic)
            AppearanceField.BOLD -> obj.put(BOLD, slot.isBold)
            AppearanceField.POETIC_BREAK -> obj.put(POETIC_BREAK, slot.isPoeticBreak)
            AppearanceField.GLOW -> obj.put(GLOW, slot.isGlow)
            // A missing ink clears any previously stored value.
            AppearanceField.INK -> if (slot.quoteInkId == null) obj.remove(INK)
                else obj.put(INK, slot.quoteInkId)
        }
    }

    /**
     * Overwrites all six typography keys unconditionally, leaving theme_index and quote_ink_id
     * untouched.
     */
    private fun writeTypography(obj: JSONObject, slot: WidgetDataStore.SizeAppearance) {
        obj.put(FONT, slot.fontId)
        obj.put(ALIGNMENT, slot.alignment)
        obj.put(ITALIC, slot.isItalic)
        obj.put(BOLD, slot.isBold)
        obj.put(POETIC_BREAK, slot.isPoeticBreak)
        obj.put(GLOW, slot.isGlow)
    }

    /**
     * Missing keys take defaults: theme 0, font "default", alignment "leading" and false flags.
     * Empty font or alignment strings also fall back to their defaults, and an empty ink string
     * becomes null.
     */
    private fun slotOf(obj: JSONObject): WidgetDataStore.SizeAppearance = WidgetDataStore.SizeAppearance(
        obj.optInt(THEME, 0),
        obj.optString(FONT, "default").ifEmpty { "default" },
        obj.optString(ALIGNMENT, "leading").ifEmpty { "leading" },
        obj.optBoolean(ITALIC, false),
        obj.optBoolean(BOLD, false),
        obj.optBoolean(POETIC_BREAK, false),
        obj.optBoolean(GLOW, false),
        obj.optString(INK).takeIf { it.isNotEmpty() }
    )

    // Without a global block, the root-level keys supply the global appearance.
    private fun legacyGlobal(json: JSONObject): WidgetDataStore.SizeAppearance = WidgetDataStore.SizeAppearance(
        json.optInt("theme_index", 0),
        json.optString("font_id", "default").ifEmpty { "default" },
        json.optString("alignment", "leading").ifEmpty { "leading" }
    )
}
