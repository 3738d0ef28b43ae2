/*
 * Each constant links one Plus benefit to the drawable resource id read through drawable to show
 * its icon.
 */
package com.dalnerel.quoteofday.components

import androidx.annotation.DrawableRes
import com.dalnerel.quoteofday.R

/** 各项权益对应的图标资源。 */
enum class PlusBenefitGlyphKind(
    @param:DrawableRes val drawable: Int,
) {
    MOOD(R.drawable.ic_fluent_emoji),
    FONTS(R.drawable.ic_fluent_text_font),
    LAYOUT(R.drawable.ic_fluent_text_wrap),
    SOLAR(R.drawable.ic_fluent_weather_sunny),
    THEMES(R.drawable.ic_fluent_image),
    WIDGETS(R.drawable.ic_fluent_grid),
}
