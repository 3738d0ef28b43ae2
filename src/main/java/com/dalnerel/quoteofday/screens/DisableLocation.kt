package com.dalnerel.quoteofday.screens

import android.content.Context
import com.dalnerel.quoteofday.data.ConfigStore
import com.dalnerel.quoteofday.network.SignalsSync

/** Turns location sharing off, then pushes the signals if the user has Plus. */
internal suspend fun disableLocationFlag(context: Context) {
    // Stored before the push so the push runs after the change is saved.
    ConfigStore.setLocationEnabled(context, false)
    SignalsSync.pushIfPlus(context)
}
