/*
 * Stores the number of days to keep as a Long in its own preferences file. An unset value reads as
 * AppProperties.Retention.DEFAULT_DAYS, and setRetentionDays stores any value without checking it.
 */
package com.prinotra.app.preferences

import android.content.Context
import com.prinotra.app.config.AppProperties

class RetentionPreferenceProvider(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getRetentionDays(): Long = prefs.getLong(KEY_RETENTION_DAYS, AppProperties.Retention.DEFAULT_DAYS)

    fun setRetentionDays(days: Long) {
        prefs.edit().putLong(KEY_RETENTION_DAYS, days).apply()
    }

    companion object {
        private const val PREFS_NAME = "com.prinotra.app.retention"
        private const val KEY_RETENTION_DAYS = "retention_days"
    }
}
