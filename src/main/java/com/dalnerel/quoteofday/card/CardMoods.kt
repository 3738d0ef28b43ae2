/*
 * Turns mood raw values into Chinese display labels and ARGB color ints, drawing each color from
 * the shared MoodColors design palette so cards use the same mood hues.
 */
package com.dalnerel.quoteofday.card

import androidx.compose.ui.graphics.toArgb
import com.dalnerel.quoteofday.designsystem.MoodColors

object CardMoods {
    // Raw values, paired index-for-index with their display labels
    val values = listOf("relaxed", "hopeful", "joyful", "focused", "calm", "tired", "anxious", "sad")
    val labels = listOf("松弛", "期待", "欢喜", "专注", "平静", "疲惫", "焦虑", "低落")

    /**
     * Matching is exact and case-sensitive, so "Joyful" or a padded string gets the relaxed color.
     */
    fun color(rawValue: String): Int = when (rawValue) {
        "joyful" -> MoodColors.joyful
        "anxious" -> MoodColors.anxious
        "focused" -> MoodColors.focused
        "sad" -> MoodColors.sad
        "calm" -> MoodColors.calm
        "tired" -> MoodColors.tired
        "relaxed" -> MoodColors.relaxed
        "hopeful" -> MoodColors.hopeful
        else -> MoodColors.relaxed // unknown values fall back to relaxed
    }.toArgb()
}
