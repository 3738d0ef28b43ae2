/*
 * Flow collector that passes each emitted string to the toast channel's show, in emission order.
 */
package com.dalnerel.quoteofday.screens

import com.dalnerel.quoteofday.state.ToastChannel
import kotlinx.coroutines.flow.FlowCollector

internal class ToastCollector(private val toastChannel: ToastChannel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        toastChannel.show(value)
    }
}
