package com.prinotra.app.preferences

import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * Whether this device's name goes out with its notifications, and which name.
 */
class LinkingPreferenceProvider(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Off by default, so no name is sent until the user turns it on.
     */
    fun isIncludeDeviceName(): Boolean = prefs.getBoolean(KEY_INCLUDE_DEVICE_NAME, false)

    fun setIncludeDeviceName(include: Boolean) {
        prefs.edit().putBoolean(KEY_INCLUDE_DEVICE_NAME, include).apply()
    }

    /**
     * Empty string when never set.
     */
    fun getOutboundDeviceName(): String = prefs.getString(KEY_OUTBOUND_DEVICE_NAME, null).orEmpty()

    /**
     * Stored as typed; resolveOutboundSourceDeviceName trims on read, so a name of only spaces
     * resolves to null.
     */
    fun setOutboundDeviceName(name: String) {
        prefs.edit().putString(KEY_OUTBOUND_DEVICE_NAME, name).apply()
    }

    /** The name sent with outbound notifications, or null when it is not to be sent. */
    fun resolveOutboundSourceDeviceName(): String? =
        getOutboundDeviceName().trim().takeIf { isIncludeDeviceName() && it.isNotEmpty() }

    companion object {
        private const val PREFS_NAME = "com.prinotra.app.linking.preferences"
        private const val KEY_INCLUDE_DEVICE_NAME = "include_device_name"
        private const val KEY_OUTBOUND_DEVICE_NAME = "outbound_device_name"
    }
}

/** The name the user gave the device in the system settings, else its model. */
fun resolveAndroidSystemDeviceName(context: Context): String =
    Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)?.takeIf { it.isNotBlank() }
        ?: Build.MODEL
