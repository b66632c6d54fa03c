package com.prinotra.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.util.Log
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.prinotra.app.analytics.AppAnalytics
import com.prinotra.app.background.workers.exchange.ExchangeLoopScheduler
import com.prinotra.app.data.exchange.shared.BrokerApiVersionHolder
import com.prinotra.app.data.language.AvailableLanguage
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.preferences.LocalePreferenceProvider
import com.prinotra.app.theme.ThemeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import com.prinotra.stubs.host.HostTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** Application.onCreate as Robolectric runs it from the manifest: every step does its work, none fails. */
@RunWith(HostTestRunner::class)
class NotiCleanApplicationTest {
    /**
     * A getter, not a stored value, so each use reads the context the runner set up for the
     * current test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)!!

    private fun statusNotification(): Notification? =
        shadowOf(notificationManager).allNotifications.firstOrNull { it.channelId == "noti_clean_status" }

    /**
     * Polls for up to 10 s and returns the last check, so the caller's assertTrue fails with a
     * plain false on timeout.
     */
    private fun waitFor(condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            // Work the app posts to the main thread runs only when the main looper is idled here,
            // so this goes in every round.
            ShadowLooper.idleMainLooper()
        }
        return condition()
    }

    @Test
    fun startDoesEveryStepAndLogsNoFailure() {
        assertTrue(app is NotiCleanApplication)
        // Analytics is initialised and stays off until consent.
        assertFalse(AppAnalytics.isCollectionEnabled())
        // Theme: the default grey theme and its launcher alias.
        assertEquals(ThemeManager.THEME_GREY, ThemeManager.currentTheme)
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, "com.prinotra.app.MainActivityBlack")),
        )
        // Channels, the language store, the exchange loop and the status notification.
        val channels = notificationManager.notificationChannels.map { it.id }
        // The current ids are the failure message, so a missing channel shows which ones were
        // made.
        assertTrue(channels.toString(), channels.containsAll(listOf("noti_clean_foreground", "noti_clean_status", "noti_clean_repost_default")))
        assertTrue(LanguageRepository(app).getInstalledLanguages().any { it.code == "en" })
        // The exchange loop runs once to success, and the broker is not found unavailable.
        assertTrue(waitFor {
            WorkManager.getInstance(app).getWorkInfosForUniqueWork(ExchangeLoopScheduler.WORK_NAME).get().any { it.state == WorkInfo.State.SUCCEEDED }
        })
        assertNull(BrokerApiVersionHolder.state.value.unavailabilityReason)
        assertTrue(waitFor { statusNotification() != null })
        // Firebase's app measurement starts (it logs under "FA"): its start-up check of Play services needs the
        // manifest's version entry, and stops there without it; Play services themselves are not installed here.
        assertTrue(waitFor { ShadowLog.getLogsForTag("FA").isNotEmpty() })
        // Any warning or error under the app's tag counts as a failed start-up step, even when it
        // was caught.
        val failures = ShadowLog.getLogsForTag("NotiCleanApp").filter { it.type >= Log.WARN }
        // Message and throwable are joined so a failure prints what went wrong, not just a count.
        assertEquals(emptyList<String>(), failures.map { "${it.msg} ${it.throwable}" })
    }

    @Test
    fun localeChangeRefreshesTheStatusNotification() {
        assertTrue(waitFor { statusNotification() != null })
        val repository = LanguageRepository(app)
        repository.addLanguage(AvailableLanguage("de", "German"))
        repository.upsertManualPackEntry("de", "app.home.notifications.summary.unit.total", "Gesamt")

        // Only the preference changes here, so a new title shows that the app follows the locale
        // setting.
        LocalePreferenceProvider(app).setSelectedLocaleCode("de")

        assertTrue(waitFor {
            // The German word can only come from the manual pack entry just added, so a match
            // proves that pack was used.
            statusNotification()?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.contains("Gesamt: 0") == true
        })
    }
}
