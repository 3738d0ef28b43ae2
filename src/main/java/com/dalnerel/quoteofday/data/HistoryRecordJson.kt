/*
 * Converts history records to and from a JSON text of the form version plus records array. encode
 * writes every field, using JSON null for a missing work or mood and ISO strings for the date and
 * instant. decode reads the same keys back, so a record survives a round trip unchanged. The
 * version is written but never read back.
 */
package com.dalnerel.quoteofday.data

import java.time.Instant
import java.time.LocalDate

import org.json.JSONArray
import org.json.JSONObject

object HistoryRecordJson {
    fun encode(version: Int, records: Collection<HistoryRecord>): String {
        val array = JSONArray()
        records.forEach {
            array.put(
                JSONObject()
                    .put("date", it.date.toString())
                    .put("text", it.text)
                    .put("author", it.author)
                    .put("work", it.work ?: JSONObject.NULL)
                    .put("yi", it.yi)
                    .put("ji", it.ji)
                    .put("mood", it.mood ?: JSONObject.NULL)
                    .put("tier", it.tier)
                    .put("favorite", it.favorite)
                    .put("updated_at", it.updatedAt.toString()),
            )
        }
        // toString(2) pretty-prints with a two-space indent. The version sits beside the array,
        // not inside each record.
        return JSONObject().put("version", version).put("records", array).toString(2)
    }

    /** Returns null if the JSON is malformed or any record lacks a field; one bad record discards the list. */
    fun decode(raw: String): List<HistoryRecord>? = runCatching {
        // A missing or non-array records key gives an empty list, not null. The return leaves
        // decode itself, because runCatching is inline.
        val array = JSONObject(raw).optJSONArray("records") ?: return emptyList()
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // isNull is also true for an absent key, so work and mood may be left out. favorite
            // defaults to false. Any other missing key, or an unparsable date or instant, makes
            // getString or parse throw, and runCatching turns the whole list into null.
            HistoryRecord(
                date = LocalDate.parse(item.getString("date")),
                text = item.getString("text"),
                author = item.getString("author"),
                work = if (item.isNull("work")) null else item.getString("work"),
                yi = item.getString("yi"),
                ji = item.getString("ji"),
                mood = if (item.isNull("mood")) null else item.getString("mood"),
                tier = item.getString("tier"),
                favorite = item.optBoolean("favorite", false),
                updatedAt = Instant.parse(item.getString("updated_at")),
            )
        }
    }.getOrNull()
}
