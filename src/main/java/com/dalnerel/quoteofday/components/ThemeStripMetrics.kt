package com.dalnerel.quoteofday.components

import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.designsystem.WidgetSlot
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/** Medidas por familia del strip de tiras Claro|Oscuro, derivadas del canvas de la familia. */
internal class ThemeStripMetrics(
    /** Ancho de tira (entero, mínimo 1). */
    val itemWidth: Int,
    /** Ancho de celda (paso): ancho de tira + 10 %, redondeado hacia arriba. */
    val slotWidth: Int,
) {
    companion object {
        fun of(family: HomeFamily, scale: Float = 1f): ThemeStripMetrics {
            // Derivado del canvas: alto base de 56 a escala 1, ancho según la proporción del canvas.
            val canvas = WidgetSlot.canvas(family)
            // For a canvas twice as wide as tall at scale 1, the width is 112 and the slot is
            // ceil(123.2), which is 124. The minimum of 1 stops small scales from rounding to
            // zero.
            val itemWidth = (scale * 56f * canvas.widthDp / canvas.heightDp)
                .roundToInt().coerceAtLeast(1)
            return ThemeStripMetrics(itemWidth, ceil(itemWidth * 1.1f).toInt())
        }
    }
}
