/*
 * Eight moods, each with a stable key, a Chinese label and a color from MoodColors. fromKey
 * returns the entry whose key matches exactly, or null for a null or unknown key.
 */
package com.dalnerel.quoteofday.designsystem

import androidx.compose.ui.graphics.Color

/**
 * 8 种情绪。
 */
enum class Mood(val key: String, val label: String, val color: Color) {
    RELAXED("relaxed", "松弛", MoodColors.relaxed),
    HOPEFUL("hopeful", "期待", MoodColors.hopeful),
    JOYFUL("joyful", "欢喜", MoodColors.joyful),
    FOCUSED("focused", "专注", MoodColors.focused),
    CALM("calm", "平静", MoodColors.calm),
    TIRED("tired", "疲惫", MoodColors.tired),
    ANXIOUS("anxious", "焦虑", MoodColors.anxious),
    SAD("sad", "低落", MoodColors.sad),
    ;

    companion object {
        fun fromKey(key: String?): Mood? = entries.firstOrNull { it.key == key }
    }
}
