/*
 * Accept handler for the analytics consent dialog: it turns collection on, records that the prompt
 * was shown, then hides the dialog.
 */
package com.prinotra.app.ui.components.layout

import android.content.Context

import androidx.compose.runtime.MutableState

import com.prinotra.app.analytics.AppAnalytics
import com.prinotra.app.preferences.AnalyticsPreferenceProvider

/**
 * Enables analytics collection and marks the consent prompt as handled.
 */
internal class EnableAnalyticsConsentAction(
    private val context: Context,
    private val analyticsPrefs: AnalyticsPreferenceProvider,
    private val showAnalyticsConsentDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Collection is enabled first, so it is already on by the time the prompt is recorded and
        // the dialog closes.
        AppAnalytics.setCollectionEnabled(context, true)
        analyticsPrefs.markConsentPromptShown()
        showAnalyticsConsentDialog.value = false
    }
}
