/*
 * Axes a gesture locks; ties in travel resolve to VERTICAL.
 */
package com.dalnerel.quoteofday.interaction

enum class DragAxis { HORIZONTAL, VERTICAL }
