package com.dalnerel.quoteofday.interaction

/**
 * The gesture scopes a region can own, so `GestureArbiter` can hold a resolved scope.
 *
 *  * `PREVIEW_SLOT` — the preview zone.
 *  * `CONFIG` — the config overlay.
 *  * `HOME_PAGE` / `HISTORY` — the slices of the paging stack.
 *  * `NONE` — no addressed region owns the coordinate.
 */
enum class GestureScope { PREVIEW_SLOT, CONFIG, HOME_PAGE, HISTORY, NONE }
