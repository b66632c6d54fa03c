/*
 * Remembers the last email the user entered for support. Reading it gives an empty string when
 * none was saved, and assigning it writes the new value later through apply.
 */
package com.prinotra.app.preferences

import android.content.Context

class SupportPreferences(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    var lastUserEmail: String
        get() = prefs.getString(KEY_LAST_USER_EMAIL, null).orEmpty()
        set(value) {
            prefs.edit().putString(KEY_LAST_USER_EMAIL, value).apply()
        }

    companion object {
        private const val PREFS_NAME = "com.prinotra.app.support"
        private const val KEY_LAST_USER_EMAIL = "last_user_email"
    }
}
