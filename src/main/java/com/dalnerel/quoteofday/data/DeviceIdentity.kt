package com.dalnerel.quoteofday.data

import android.content.Context
import android.provider.Settings
import java.util.UUID

/** The device id derived from the platform's per-device ANDROID_ID: the same on every call, or null. */
object DeviceIdentity {
    fun deriveDeviceId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?.let { UUID.nameUUIDFromBytes(it.toByteArray()).toString() }
}
