/*
 * Converts anniversary lists to and from a versioned JSON document holding a records array, with
 * dates and instants stored as ISO strings.
 */
package com.dalnerel.quoteofday.data

import java.time.Instant
import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

object AnniversaryJson {
    const val VERSION = 1

    fun encode(items: List<Anniversary>): String {
        val array = JSONArray()
        items.forEach {
            array.put(
                JSONObject()
                    .put("id", it.id)
                    .put("title", it.title)
                    .put("date", it.date.toString())
                    .put("created_at", it.createdAt.toString()),
            )
        }
        // Pretty-printed with two-space indent; decode never reads the version field.
        return JSONObject().put("version", VERSION).put("records", array).toString(2)
    }

    fun decode(raw: String): List<Anniversary>? = runCatching {
        // A missing records array gives an empty list, but malformed JSON, a missing key or an
        // unparsable date makes the whole decode return null.
        val array = JSONObject(raw).optJSONArray("records") ?: return emptyList()
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            Anniversary(
                id = item.getString("id"),
                title = item.getString("title"),
                date = LocalDate.parse(item.getString("date")),
                createdAt = Instant.parse(item.getString("created_at")),
            )
        }
    }.getOrNull()
}
