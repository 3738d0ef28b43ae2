package com.dalnerel.quoteofday.card

/**
 * How appearance binds to the size being edited, persisted by [key].
 *
 * - [GLOBAL] — one typography styles every format.
 * - [PER_SIZE] — every format keeps its own stored values.
 */
enum class AppearanceScope(val key: String) {
    GLOBAL("global"),
    PER_SIZE("per_size");

    companion object {
        /** Unknown / absent persisted value → GLOBAL. */
        fun from(key: String?): AppearanceScope = entries.firstOrNull { it.key == key } ?: GLOBAL
    }
}
