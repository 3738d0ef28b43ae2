/*
 * Opaque ARGB colors that Mood assigns one to each entry; the leading FF is full alpha.
 */
package com.dalnerel.quoteofday.designsystem

import androidx.compose.ui.graphics.Color

object MoodColors {
    val relaxed = Color(0xFF567A82)
    val hopeful = Color(0xFFD86B26)
    val joyful = Color(0xFFB88628)
    val focused = Color(0xFFBA4A3A)
    val calm = Color(0xFF4D7A5E)
    val tired = Color(0xFF8A7360)
    val anxious = Color(0xFF7D6594)
    val sad = Color(0xFF4E7294)
}
