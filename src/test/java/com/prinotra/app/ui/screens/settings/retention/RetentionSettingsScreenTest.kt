/*
 * Starts the whole app from its launcher intent, seeds the Room database with notifications of
 * chosen ages, and walks Settings, Retention. Shortening the period must pass a warning dialog and
 * a final dialog whose confirm button waits out a countdown. Only then does the preference change
 * and cleanup work get enqueued. Lengthening the period applies at once without a dialog.
 */
package com.prinotra.app.ui.screens.settings.retention

import android.app.Activity
import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.data.notifications.storage.NotificationEntity
import com.prinotra.app.preferences.AnalyticsPreferenceProvider
import com.prinotra.app.preferences.RetentionPreferenceProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import com.prinotra.stubs.host.HostTestRunner

/**
 * HostTestRunner gives the started app its content providers and process name, which the
 * unique-work query on WorkManager below depends on.
 */
@RunWith(HostTestRunner::class)
class RetentionSettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Both timestamps are set ageDays back from now; with ages 10, 12 and 1, two items are older
     * than 7 days, which is the count the warning shows.
     */
    private fun notification(key: String, ageDays: Long): NotificationEntity {
        val at = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(ageDays)
        return NotificationEntity(
            notificationKey = key, deviceId = "this-device", packageName = "com.example.chat", postedAt = at,
            capturedAt = at, removedAt = null, groupKey = null, title = key, text = null, category = null,
            priority = null, notificationStyle = null, channelId = null, notificationColor = null,
            actions = emptyList(), links = emptyList(),
        )
    }

    /**
     * get() blocks on the future; an empty list means no work under that unique name has been
     * enqueued.
     */
    private fun retentionWork() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("notification_retention_cleanup").get()

    @Test
    fun shorterPeriodConfirmsInTwoStepsAfterTheCountdownLongerAppliesAtOnce() {
        AnalyticsPreferenceProvider(app).markConsentPromptShown()
        val dao = NotiCleanDatabase.getInstance(app).notificationDao()
        runBlocking {
            dao.insert(notification("old-1", ageDays = 10))
            dao.insert(notification("old-2", ageDays = 12))
            dao.insert(notification("new", ageDays = 1))
        }
        val preferences = RetentionPreferenceProvider(app)
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            // Matching Role.Tab selects the navigation tab, not another node reading "Settings".
            compose.onNode(hasText("Settings") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
            compose.onNodeWithText("Retention").performScrollTo().performClick()

            compose.onNodeWithText("7 days").performScrollTo().performClick()
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Confirm retention change")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("will remove 2 notifications", substring = true).assertIsDisplayed()
            compose.onNodeWithText("Continue").performClick()
            compose.onNodeWithText("Final confirmation").assertIsDisplayed()
            // Confirming during the countdown does nothing.
            compose.onNodeWithText("Confirm (", substring = true).performClick()
            // 30 is the period still in force, and no cleanup work exists yet.
            assertEquals(30L, preferences.getRetentionDays())
            assertTrue(retentionWork().isEmpty())

            // hasText matches the whole text by default, so this waits until the label no longer
            // ends in a countdown.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Confirm")).fetchSemanticsNodes().isNotEmpty() }
            // The applied message blinks for about four seconds: hold the clock to see it.
            compose.mainClock.autoAdvance = false
            compose.onNodeWithText("Confirm").performClick()
            // 100 ms of test time is enough for the message to appear while its blink is held.
            compose.mainClock.advanceTimeBy(100)
            compose.onNodeWithText("Notifications older than 7 days will be deleted soon").assertExists()
            // Restored so later waits let time pass again.
            compose.mainClock.autoAdvance = true
            assertEquals(7L, preferences.getRetentionDays())
            assertTrue(retentionWork().isNotEmpty())

            // 14 days is longer than the 7 now set, so it is applied without dialogs; the
            // preference is polled because it may be written after the click returns.
            compose.onNodeWithText("14 days").performScrollTo().performClick()
            compose.waitUntil(5_000) { preferences.getRetentionDays() == 14L }
            assertTrue(compose.onAllNodes(hasText("Confirm retention change")).fetchSemanticsNodes().isEmpty())
        }
    }
}
