/*
 * NotiCleanApplication sets up process-wide services once, in a fixed order: analytics, theme,
 * notification channels, language storage, notification feed and exchange scheduler. Most of these
 * steps sit in their own try/catch, so one failure is logged and the rest still run. It then
 * starts coroutines on a process-lifetime IO scope. Two of them check the broker and translator
 * API versions, and one watches broker version state. Whenever the locale or the broker version
 * changes, and once more at the end of onCreate, it refreshes the status notification.
 */
package com.prinotra.app

import android.content.SharedPreferences
import com.prinotra.app.analytics.AppAnalytics
import com.prinotra.app.background.notifications.NotificationChannelManager
import com.prinotra.app.background.notifications.status.StatusNotificationManager
import com.prinotra.app.background.workers.exchange.ExchangeLoopScheduler
import com.prinotra.app.data.exchange.shared.BrokerApiUnsupportedGraceCoordinator
import com.prinotra.app.data.exchange.shared.BrokerApiVersionHolder
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.data.language.TranslatorApiVersionHolder
import com.prinotra.app.data.notifications.feed.NotificationFeed
import com.prinotra.app.preferences.LocalePreferenceProvider
import com.prinotra.app.theme.ThemeManager
import dagger.hilt.android.HiltAndroidApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Application class - initializes app-wide components
 */
@HiltAndroidApp
class NotiCleanApplication : Hilt_NotiCleanApplication() {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings. That matters
     * because the collector below is meant to run for the life of the process.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Holding the returned listener in a field keeps that object referenced for as long as the
     * application instance exists.
     */
    private var localeChangeListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    override fun onCreate() {
        super.onCreate()
        android.util.Log.d("NotiCleanApp", "Application starting")

        // Initialize analytics
        AppAnalytics.initialize(this)

        // Initialize theme
        ThemeManager.initialize(this)

        // Create notification channels
        NotificationChannelManager.createNotificationChannels(this)

        // Language storage - register listener for state notification refresh
        try {
            LanguageRepository(this) // Initialize for side effects
            val localePrefs = LocalePreferenceProvider(this)
            // Refresh state notification when the locale changes.
            localeChangeListener = localePrefs.registerSelectedLocaleChangeListener {
                // This callback is wrapped in its own try/catch, so a refresh failure after a
                // locale change is logged and not thrown back to the preference change caller.
                try {
                    StatusNotificationManager.refreshStateNotification(this)
                    android.util.Log.d("NotiCleanApp", "State notification refreshed after locale change")
                } catch (e: Exception) {
                    android.util.Log.e("NotiCleanApp", "Failed to refresh state notification after locale change", e)
                }
            }
            android.util.Log.d("NotiCleanApp", "Language storage initialized")
        } catch (e: Exception) {
            android.util.Log.e("NotiCleanApp", "Failed to initialize language storage", e)
        }

        // Initialize notification feed
        try {
            NotificationFeed.initialize(this)
            android.util.Log.d("NotiCleanApp", "Notification feed initialized")
        } catch (e: Exception) {
            android.util.Log.e("NotiCleanApp", "Failed to initialize notification feed", e)
        }

        // Start the exchange loop scheduler
        try {
            ExchangeLoopScheduler.start(this)
            android.util.Log.d("NotiCleanApp", "Exchange loop scheduler started")
        } catch (e: Exception) {
            android.util.Log.e("NotiCleanApp", "Failed to start exchange loop scheduler", e)
        }

        // This call has no try block around it. It runs after the earlier steps whether or not
        // they failed.
        BrokerApiUnsupportedGraceCoordinator.start(this)

        // Bootstrap broker API version from health check if it mismatches
        appScope.launch {
            BrokerApiVersionHolder.bootstrapFromHealthIfMismatch()
        }
        // Likewise the translator's API version
        appScope.launch {
            TranslatorApiVersionHolder.bootstrapFromHealthIfMismatch()
        }

        // Refresh state notification whenever the broker API version state changes
        appScope.launch {
            // collect suspends for as long as appScope is active. Each emitted state triggers one
            // refresh, and the try/catch keeps a single failed refresh from ending the collection.
            BrokerApiVersionHolder.state.collect {
                try {
                    StatusNotificationManager.refreshStateNotification(this@NotiCleanApplication)
                } catch (e: Exception) {
                    android.util.Log.e("NotiCleanApp", "Failed to refresh state notification after broker version change", e)
                }
            }
        }

        // Initialize state notification for running status
        try {
            // This synchronous refresh can run before the launched version checks finish. A later
            // broker state emission then refreshes the notification again.
            StatusNotificationManager.refreshStateNotification(this)
            android.util.Log.d("NotiCleanApp", "State notification refreshed")
        } catch (e: Exception) {
            android.util.Log.e("NotiCleanApp", "Failed to refresh state notification", e)
        }
    }
}
