/*
 * Chooses which background and palette branch the share card renderer takes.
 */
package com.dalnerel.quoteofday.share

enum class ShareCardStyle {
    MINIMAL_LIGHT,
    MIDNIGHT_DARK,
    THEME_ADAPTIVE,
}
