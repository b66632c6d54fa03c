package com.prinotra.app.preferences

import android.content.Context
import java.util.UUID

/**
 * This device's identity: a random id made on first use and kept in the given context's
 * preferences.
 */
class DeviceIdProvider(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * LOCK is shared by all instances, so two providers in one process cannot each create and
     * store a different id.
     */
    fun getOrCreateDeviceId(): String = synchronized(LOCK) {
        // A blank stored id is replaced too. commit() writes synchronously, so the id is stored
        // before it is returned.
        prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_ID, it).commit() }
    }

    companion object {
        private const val PREFS_NAME = "com.prinotra.app.device"
        private const val KEY_DEVICE_ID = "device_id"
        private val LOCK = Any()
    }
}
