/*
 * Publishes one toast at a time; each non-blank show replaces the current message under a new
 * token.
 */
package com.dalnerel.quoteofday.state

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class ToastChannel {
  var current by mutableStateOf<ToastMessage?>(null)
    private set

  private var token = 0L

  fun show(text: String) {
    if (text.isBlank()) return
    token += 1L
    current = ToastMessage(token = token, text = text)
  }

  fun dismiss(token: Long) {
    val message = current ?: return
    // Ignores dismissals meant for replaced toasts, so a newer message stays visible.
    if (message.token == token) {
      current = null
    }
  }
}
