/*
 * Serializes the signal selections into a JSON request string, adding a key only when its value is
 * present, so a default instance yields "{}".
 */
package com.dalnerel.quoteofday.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 信号请求体。各字段为 null 时不写入 JSON。
 *
 * anniversaries 为空列表时不写入该字段；title/kind 为 null 时同样省略。
 */
data class SignalsBody(
    val mood: String? = null,
    val locality: Locality? = null,
    val festivalsEnabled: Boolean? = null,
    val locationEnabled: Boolean? = null,
    val anniversaries: List<AnniversarySignal> = emptyList(),
) {
    fun toJson(): String {
        val json = JSONObject()
        mood?.let { json.put("mood", it) }
        // Only null drops these keys; false is still written as false.
        festivalsEnabled?.let { json.put("festivals_enabled", it) }
        locationEnabled?.let { json.put("location_enabled", it) }
        locality?.let { loc ->
            json.put(
                "locality",
                JSONObject().apply {
                    loc.admin?.let { put("admin", it) }
                    loc.city?.let { put("city", it) }
                    loc.district?.let { put("district", it) }
                    // lat and lon are put unconditionally, unlike the three name fields above.
                    put("lat", loc.lat)
                    put("lon", loc.lon)
                },
            )
        }
        if (anniversaries.isNotEmpty()) {
            // Each anniversary always carries month and day; a list of two entries becomes a
            // two-element array in the same order.
            json.put(
                "anniversaries",
                JSONArray(
                    anniversaries.map { a ->
                        JSONObject()
                            .put("month", a.month)
                            .put("day", a.day)
                            .also { o ->
                                a.title?.let { o.put("title", it) }
                                a.kind?.let { o.put("kind", it) }
                            }
                    },
                ),
            )
        }
        // JSONObject.toString produces compact JSON with no added whitespace.
        return json.toString()
    }
}
