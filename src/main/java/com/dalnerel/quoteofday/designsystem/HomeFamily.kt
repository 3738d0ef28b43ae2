/*
 * Three sizes, each paired with a lowercase configKey string.
 */
package com.dalnerel.quoteofday.designsystem

enum class HomeFamily(val configKey: String) {
    SMALL("small"),
    MEDIUM("medium"),
    LARGE("large"),
}
