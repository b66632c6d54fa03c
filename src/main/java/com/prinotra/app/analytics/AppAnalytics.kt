/*
 * Gates screen-view analytics events behind a user-controlled flag persisted through
 * AnalyticsPreferenceProvider. initialize binds the Firebase instance and applies the stored
 * choice, and setCollectionEnabled saves and applies a new one. logScreenView sends nothing unless
 * the flag is on and initialize has already run.
 */
package com.prinotra.app.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.prinotra.app.preferences.AnalyticsPreferenceProvider

object AppAnalytics {
    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var collectionEnabled: Boolean = false

    fun initialize(context: Context) {
        val appContext = context.applicationContext
        firebaseAnalytics = FirebaseAnalytics.getInstance(appContext)
        applyCollectionEnabled(
            enabled = AnalyticsPreferenceProvider(appContext).isEnabled()
        )
    }

    /**
     * This can run before initialize: the preference is saved and the flag is updated, and
     * Firebase receives the stored value later when initialize reads it back.
     */
    fun setCollectionEnabled(
        context: Context,
        enabled: Boolean
    ) {
        AnalyticsPreferenceProvider(context).setEnabled(enabled)
        applyCollectionEnabled(enabled)
    }

    fun isCollectionEnabled(): Boolean = collectionEnabled

    fun logScreenView(screenName: String) {
        if (!collectionEnabled) return
        val analytics = firebaseAnalytics ?: return
        val bundle = Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName)
            // The screen name doubles as the screen class, so both parameters carry the same
            // string.
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, screenName)
        }
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)
    }

    private fun applyCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
        firebaseAnalytics?.setAnalyticsCollectionEnabled(enabled)
    }
}
