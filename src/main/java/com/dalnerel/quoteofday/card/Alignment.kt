/*
 * Names three horizontal alignment options: leading, center and trailing.
 */
package com.dalnerel.quoteofday.card

enum class Alignment { LEADING, CENTER, TRAILING }
