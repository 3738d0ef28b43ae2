/*
 * Carries one theme-centering request; the token tells apart otherwise equal requests.
 */
package com.dalnerel.quoteofday.state

import com.dalnerel.quoteofday.designsystem.HomeFamily

data class ThemeCenterRequest(
  val token: Long,
  val family: HomeFamily,
  val themeIndex: Int,
)
