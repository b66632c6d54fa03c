/*
 * Launches MainActivity from its real launch intent under HostTestRunner and checks it through the
 * Compose semantics tree. It reads started activities, permission requests and notifications
 * through Robolectric shadows. Every test except the consent one first marks the analytics prompt
 * as shown, so the prompt doesn't cover the pages. The tests cover the navigation bar, the
 * listener hint, each settings overlay and how back closes it, both consent answers, the feed and
 * backup intents, and the notification permission.
 */
package com.prinotra.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.prinotra.app.analytics.AppAnalytics
import com.prinotra.app.preferences.AnalyticsPreferenceProvider
import com.prinotra.stubs.host.HostTestRunner
import com.prinotra.stubs.keystore.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The main window, launched as Android launches it: pages, navigation bar, overlays, consent, intents. */
@RunWith(HostTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule attaches to whatever composition the ActivityScenario launches, since each
     * test starts the activity itself rather than through the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The intent the launcher would send; the !! makes a missing launcher activity fail the test
     * at once.
     */
    private fun launcher() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /**
     * Requiring the Tab role keeps matches off other nodes with the same text, such as Home's own
     * Settings button.
     */
    private fun navItem(label: String) =
        compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    /** Delivers an intent to the open window as Android does for a singleTop activity. */
    private fun deliver(scenario: ActivityScenario<MainActivity>, intent: Intent) =
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }

    private val backButton = hasContentDescription("Back")

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.register()
        // A phone launched by a tap is in touch mode; Robolectric's window starts outside it, and Compose
        // would then give its first focusable (the feed's filter button) focus and scroll the pager there.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }

    /**
     * Records the consent prompt as already shown, so the first-launch prompt stays closed over
     * the page under test.
     */
    private fun answerConsentBeforehand() = AnalyticsPreferenceProvider(app).markConsentPromptShown()

    @Test
    fun opensOnHomeAndTheNavigationBarSwitchesPages() {
        answerConsentBeforehand()
        ActivityScenario.launch<MainActivity>(launcher()).use {
            compose.onNodeWithText("On this device").assertIsDisplayed()
            navItem("Home").assertIsSelected()
            navItem("Settings").performClick()
            compose.onNodeWithText("Retention").assertIsDisplayed()
            navItem("Notifications").performClick()
            navItem("Notifications").assertIsSelected()
            navItem("Home").performClick()
            compose.onNodeWithText("On this device").assertIsDisplayed()
            // Home's own settings opener goes to the Settings page as well.
            compose.onNode(hasText("Settings") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)).performScrollTo().performClick()
            navItem("Settings").assertIsSelected()
        }
    }

    @Test
    fun homeShowsTheListenerStateAndOpensTheListenerSettingsWhileItIsOff() {
        answerConsentBeforehand()
        ActivityScenario.launch<MainActivity>(launcher()).use { scenario ->
            compose.onNodeWithText("Listener disabled").assertIsDisplayed()
            compose.onNodeWithText("Open listener settings").performClick()
            // The button must start the system listener settings screen, read here from the starts
            // the application shadow records.
            assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).nextStartedActivity.action)

            // The user enables the listener there and comes back to the window.
            Settings.Secure.putString(
                app.contentResolver,
                "enabled_notification_listeners",
                "${app.packageName}/com.prinotra.app.background.listeners.notificationfeed.NotificationFeedService",
            )
            // Dropping the activity to STARTED and back to RESUMED replays the return to the
            // window, after which the newly written secure setting must show as enabled.
            scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
            compose.onNodeWithText("Interception enabled").assertIsDisplayed()
        }
    }

    @Test
    fun eachSettingsRowOpensItsOverlayAndBackClosesIt() {
        answerConsentBeforehand()
        ActivityScenario.launch<MainActivity>(launcher()).use { scenario ->
            navItem("Settings").performClick()
            val rows = listOf(
                "Retention", "Behaviors", "Theme", "Language", "Linked devices",
                "Backup and restore", "Subscriptions and donations", "Support", "About app",
            )
            // Even indexes close with the system back and odd ones with the overlay's button, so
            // both paths run: Retention, Theme, Linked devices, Subscriptions and donations and
            // About app use the system back, and the other rows use the button.
            rows.forEachIndexed { index, row ->
                compose.onNodeWithText(row).performScrollTo().performClick()
                compose.onNode(backButton).assertIsDisplayed()
                // The navigation bar gives way to the overlay.
                assertTrue(compose.onAllNodes(hasText("Home") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).fetchSemanticsNodes().isEmpty())
                // The system back and the overlay's own back button both close it.
                if (index % 2 == 0) {
                    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                } else {
                    compose.onNode(backButton).performClick()
                }
                // Waits for the overlay to leave the tree before checking that no Back button
                // remains; the row name serves as the failure message.
                compose.waitForIdle()
                assertTrue(row, compose.onAllNodes(backButton).fetchSemanticsNodes().isEmpty())
                // Support goes back to Home (its screen returns the pager to page 0); the others to Settings.
                val page = if (row == "Support") "Home" else "Settings"
                assertTrue(row, navItem(page).fetchSemanticsNode().config[SemanticsProperties.Selected])
                // After Support the test switches back to Settings, so the next row can be found.
                if (page == "Home") navItem("Settings").performClick()
            }
        }
    }

    @Test
    fun consentPromptOnFirstLaunchAndEitherAnswerIsKept() {
        // Each answer on a first launch: the analytics preferences start empty, as after an install.
        listOf("Not now" to false, "Allow" to true).forEach { (answer, allowed) ->
            app.getSharedPreferences("com.prinotra.app.analytics", Context.MODE_PRIVATE).edit().clear().commit()
            ActivityScenario.launch<MainActivity>(launcher()).use {
                compose.onNodeWithText("Share anonymous usage analytics?").assertIsDisplayed()
                compose.onNodeWithText(answer).performClick()
                assertTrue(compose.onAllNodes(hasText("Share anonymous usage analytics?")).fetchSemanticsNodes().isEmpty())
            }
            // The stored choice and AppAnalytics' collection switch must both follow the tapped
            // answer; the answer text labels any failure.
            assertEquals(answer, allowed, AnalyticsPreferenceProvider(app).isEnabled())
            assertEquals(answer, allowed, AppAnalytics.isCollectionEnabled())
            // A second launch, with the answer kept, must open straight on Home without the
            // prompt.
            ActivityScenario.launch<MainActivity>(launcher()).use {
                compose.onNodeWithText("On this device").assertIsDisplayed()
                assertTrue(compose.onAllNodes(hasText("Share anonymous usage analytics?")).fetchSemanticsNodes().isEmpty())
            }
        }
    }

    @Test
    fun feedFilterExtrasOpenTheFeed() {
        answerConsentBeforehand()
        // The key has spaces around it and still opens the feed, while the key of a single space
        // delivered below does not.
        val seed = launcher()
            .putExtra("extra_feed_filter_notification_key", " 0|com.example|7|null|10001 ")
            .putExtra("extra_feed_filter_device_id", "device-b")
        ActivityScenario.launch<MainActivity>(seed).use { scenario ->
            compose.waitForIdle()
            navItem("Notifications").assertIsSelected()
            // A seed arriving while the window is open (singleTop) is taken too; a blank key is not.
            navItem("Home").performClick()
            // Intent(launcher()) and Intent(seed) make fresh copies, so the delivered intents are
            // separate objects from the one the scenario launched with.
            deliver(scenario, Intent(launcher()).putExtra("extra_feed_filter_notification_key", " "))
            compose.waitForIdle()
            navItem("Home").assertIsSelected()
            deliver(scenario, Intent(seed))
            compose.waitForIdle()
            navItem("Notifications").assertIsSelected()
        }
    }

    @Test
    fun backupFileFromAnotherAppOpensTheBackupOverlay() {
        answerConsentBeforehand()
        // Setting the package makes the view intent resolve to this app, as when another app opens
        // a backup file with it.
        val open = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse("content://com.example.files/backup/noti-clean-config.noti"), "application/vnd.noti.clean+json")
            .setPackage(app.packageName)
        ActivityScenario.launch<MainActivity>(open).use {
            compose.onNode(backButton).assertIsDisplayed()
            compose.onNode(backButton).performClick()
            compose.waitForIdle()
            // Closing the backup overlay lands on Settings, even though the launch never went
            // through that page.
            navItem("Settings").assertIsSelected()
        }
    }

    @Test
    fun notificationPermissionIsAskedAndAGrantRefreshesTheStatusNotification() {
        answerConsentBeforehand()
        val notificationManager = app.getSystemService(NotificationManager::class.java)!!
        ActivityScenario.launch<MainActivity>(launcher()).use { scenario ->
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                // The launch itself must request POST_NOTIFICATIONS and nothing else.
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            }
            // Let the start's own refreshes (throttled to one per 3 s) finish, then clear the shade.
            Thread.sleep(3_500)
            // Sleeping past the 3 s throttle and then running the main looper lets those refreshes
            // post, so cancelAll below removes them all and any later notification comes from the
            // grant.
            ShadowLooper.idleMainLooper()
            notificationManager.cancelAll()
            scenario.onActivity { activity ->
                shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                val request = shadowOf(activity).lastRequestedPermission
                // Answers the recorded request with its own request code, as the system would
                // after the user allows it.
                activity.onRequestPermissionsResult(
                    request.requestCode,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    intArrayOf(PackageManager.PERMISSION_GRANTED),
                )
            }
            // Polls for up to 8 s, running the main looper every 100 ms (about 80 rounds), until a
            // notification appears.
            val deadline = System.currentTimeMillis() + 8_000
            while (shadowOf(notificationManager).allNotifications.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100)
                ShadowLooper.idleMainLooper()
            }
            assertTrue(shadowOf(notificationManager).allNotifications.isNotEmpty())
        }
    }

}
