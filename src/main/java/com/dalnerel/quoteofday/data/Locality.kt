package com.dalnerel.quoteofday.data

/**
 * A locality with optional admin, city and district labels. [Companion.of]
 * coarsens [lat]/[lon] to two decimals and drops blank labels.
 */
data class Locality(
    val admin: String? = null,
    val city: String? = null,
    val district: String? = null,
    val lat: Double,
    val lon: Double,
) {
    companion object {
        /** Rounds to two decimals (half-even): ≈1.1 km in latitude. */
        fun coarsen(value: Double): Double = kotlin.math.round(value * 100.0) / 100.0

        /**
         * Only this path coarsens; the constructor stores lat and lon unchanged. Example: 31.2345
         * becomes 31.23, and a label of "  " becomes null.
         */
        fun of(
            lat: Double,
            lon: Double,
            admin: String? = null,
            city: String? = null,
            district: String? = null,
        ): Locality = Locality(
            lat = coarsen(lat),
            lon = coarsen(lon),
            admin = admin?.takeIf { it.isNotBlank() },
            city = city?.takeIf { it.isNotBlank() },
            district = district?.takeIf { it.isNotBlank() },
        )
    }
}
