/*
 * Pairs toast text with its token, letting dismiss tell identical texts apart.
 */
package com.dalnerel.quoteofday.state

data class ToastMessage(
  val token: Long,
  val text: String,
)
