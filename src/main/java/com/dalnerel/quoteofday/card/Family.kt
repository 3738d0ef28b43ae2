/*
 * Three size classes whose ordinals run 0, 1, 2 from SMALL to LARGE.
 */
package com.dalnerel.quoteofday.card

enum class Family { SMALL, MEDIUM, LARGE }
