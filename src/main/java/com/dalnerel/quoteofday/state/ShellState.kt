/*
 * Holds Compose-observable shell state: the selected widget size, reveal and theme-drag progress,
 * and the gesture's locked axis. Theme-centering requests are published as new token-stamped
 * objects.
 */
package com.dalnerel.quoteofday.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.dalnerel.quoteofday.designsystem.HomeFamily
import com.dalnerel.quoteofday.designsystem.WidgetSlot
import com.dalnerel.quoteofday.interaction.DragAxis

class ShellState {
  var sizeIndex by mutableIntStateOf(WidgetSlot.families.lastIndex)
  var revealProgress by mutableFloatStateOf(0f)
  var themeDrag by mutableFloatStateOf(0f)
  var lockedAxis by mutableStateOf<DragAxis?>(null)

  val allowsHorizontalPaging: Boolean
    get() = lockedAxis != DragAxis.VERTICAL

  /**
   * Clamps sizeIndex, so -1 reads the first family and any index past the end reads the last.
   */
  val family: HomeFamily
    get() = WidgetSlot.families[sizeIndex.coerceIn(0, WidgetSlot.families.lastIndex)]

  var centerRequest by mutableStateOf<ThemeCenterRequest?>(null)
    private set

  private var centerToken = 0L

  fun requestThemeCenter(
    family: HomeFamily,
    themeIndex: Int,
  ) {
    // A fresh token makes each request distinct, so repeating the same family and theme still
    // changes centerRequest.
    centerToken += 1L
    centerRequest = ThemeCenterRequest(token = centerToken, family = family, themeIndex = themeIndex)
  }
}
