/*
 * Stores a single theme string in private shared preferences, reads it back with a caller-supplied
 * default, and writes it asynchronously via apply.
 */
package com.prinotra.app.preferences

import android.content.Context
import android.content.SharedPreferences

class ThemePreferenceProvider(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getTheme(defaultTheme: String): String {
        // The elvis fallback only satisfies the nullable return type of getString, since a missing
        // key already yields defaultTheme.
        return prefs.getString(KEY_THEME, defaultTheme) ?: defaultTheme
    }

    fun setTheme(theme: String) {
        prefs.edit().putString(KEY_THEME, theme).apply()
    }

    companion object {
        private const val PREFS_NAME = "theme_preferences"
        private const val KEY_THEME = "current_theme"
    }
}
