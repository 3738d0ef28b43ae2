/*
 * Selects a settle spring: SNAP stiffness 1500, BOUNCE softer at 200.
 */
package com.dalnerel.quoteofday.interaction

enum class MotionPreset { SNAP, BOUNCE }
