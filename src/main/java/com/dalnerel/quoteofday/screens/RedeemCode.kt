/*
 * Redeems a Plus code on the IO dispatcher and reloads the repository whether or not redemption
 * failed. A toast is shown only when PlusRedeem returns a non-null error, whose message is built
 * by PlusPaywallContent.redeemMessage.
 */
package com.dalnerel.quoteofday.screens

import android.content.Context

import com.dalnerel.quoteofday.components.PlusPaywallContent
import com.dalnerel.quoteofday.data.OracleRepository
import com.dalnerel.quoteofday.network.PlusRedeem
import com.dalnerel.quoteofday.state.ToastChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun redeemCode(
    repository: OracleRepository,
    context: Context,
    code: String,
    toastChannel: ToastChannel,
) {
    val error = withContext(Dispatchers.IO) {
        PlusRedeem.redeem(context.applicationContext, code)
    }
    repository.reload()
    error?.let { toastChannel.show(PlusPaywallContent.redeemMessage(it)) }
}
