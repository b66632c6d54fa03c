/*
 * Keeps analytics consent, a UI launch counter and a prompt-shown flag in one private preferences
 * file. shouldShowConsentPrompt reads all three values, so it stays false until recordUiLaunch has
 * run once, and false again after markConsentPromptShown.
 */
package com.prinotra.app.preferences

import android.content.Context

/**
 * Analytics consent: collection stays off until the user allows it; the prompt is offered once,
 * after a UI launch has been recorded.
 */
class AnalyticsPreferenceProvider(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, false)

    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    fun recordUiLaunch() {
        // apply writes to disk later, but the in-memory value changes at once, so a
        // shouldShowConsentPrompt call right after this already sees the new count.
        prefs.edit().putInt(KEY_UI_LAUNCH_COUNT, prefs.getInt(KEY_UI_LAUNCH_COUNT, 0) + 1).apply()
    }

    /**
     * On a fresh install, before any recorded launch, the count is 0 and this gives false even
     * though consent is off.
     */
    fun shouldShowConsentPrompt(): Boolean =
        !prefs.getBoolean(KEY_CONSENT_PROMPT_SHOWN, false) && !isEnabled() && prefs.getInt(KEY_UI_LAUNCH_COUNT, 0) > 0

    fun markConsentPromptShown() {
        prefs.edit().putBoolean(KEY_CONSENT_PROMPT_SHOWN, true).apply()
    }

    companion object {
        private const val PREFS_NAME = "com.prinotra.app.analytics"
        private const val KEY_ENABLED = "analytics_enabled"
        private const val KEY_UI_LAUNCH_COUNT = "ui_launch_count"
        private const val KEY_CONSENT_PROMPT_SHOWN = "consent_prompt_shown"
    }
}
