package com.dalnerel.quoteofday.screens

import android.content.Context
import com.dalnerel.quoteofday.data.ConfigStore
import com.dalnerel.quoteofday.network.SignalsSync

/** Turns location sharing on, then pushes the signals if the user has Plus. */
internal suspend fun enableLocationFlag(context: Context) {
    // Stored before the push so the push runs after the change is saved.
    ConfigStore.setLocationEnabled(context, true)
    SignalsSync.pushIfPlus(context)
}
