/*
 * Decline handler for the analytics consent dialog, usable anywhere a no-argument callback is
 * expected.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.runtime.MutableState

import com.prinotra.app.preferences.AnalyticsPreferenceProvider

/**
 * Dismisses the analytics consent prompt without enabling analytics.
 */
internal class DismissAnalyticsConsentAction(
    private val analyticsPrefs: AnalyticsPreferenceProvider,
    private val showAnalyticsConsentDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only the prompt-shown flag and the dialog state are written, so analytics collection
        // settings stay as they were.
        analyticsPrefs.markConsentPromptShown()
        showAnalyticsConsentDialog.value = false
    }
}
