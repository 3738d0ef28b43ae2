/*
 * Normalizes four reverse-geocoder fields into three nullable names, picking the city by fallback.
 */
package com.dalnerel.quoteofday.data

/**
 * 反地理编码结果的逐字段地名：
 * - admin = adminArea（省），city = locality（市），district = subLocality（区）。
 * - locality 为空或空白时，市字段回退到 subAdminArea（地区级市），避免丢失城市。
 * - 空白字段一律视为 null。
 */
data class PlaceNames(val admin: String?, val city: String?, val district: String?) {

    companion object {
        /**
         * Example: locality " " with subAdminArea "X" gives city "X"; if both are blank or null,
         * city is null.
         */
        fun from(adminArea: String?, locality: String?, subAdminArea: String?, subLocality: String?): PlaceNames =
            PlaceNames(
                admin = adminArea?.takeIf { it.isNotBlank() },
                city = locality?.takeIf { it.isNotBlank() } ?: subAdminArea?.takeIf { it.isNotBlank() },
                district = subLocality?.takeIf { it.isNotBlank() },
            )
    }
}
