/*
 * Stores the developers mode switch, off by default, and lets callers watch it.
 * registerChangeListener wraps a callback that reacts only to this switch's key. The listener it
 * returns is the handle that unregisterChangeListener needs later; without it the callback cannot
 * be removed.
 */
package com.prinotra.app.preferences

import android.content.Context
import android.content.SharedPreferences

class DevelopersModePreferenceProvider(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, false)

    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /** The caller keeps the returned listener: SharedPreferences holds it weakly. */
    fun registerChangeListener(onChange: (Boolean) -> Unit): SharedPreferences.OnSharedPreferenceChangeListener {
        // onChange gets the value read back through isEnabled, not a value taken from the event. A
        // null key, which newer Android sends when the file is cleared, is not reported.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == KEY_ENABLED) onChange(isEnabled())
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        return listener
    }

    fun unregisterChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }

    companion object {
        private const val PREFS_NAME = "com.prinotra.app.developers_mode"
        private const val KEY_ENABLED = "developers_mode_enabled"
    }
}
