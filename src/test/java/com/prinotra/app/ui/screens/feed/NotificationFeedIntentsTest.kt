package com.prinotra.app.ui.screens.feed

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.prinotra.app.MainActivity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.prinotra.app.data.linking.NetworkCredentialsRepository
import com.prinotra.app.data.notifications.feed.NotificationFeed
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.preferences.DeviceIdProvider
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** What reaches the Notifications page from outside it: the seed intent, Home's shortcuts, a manual resend. */
@RunWith(RobolectricTestRunner::class)
class NotificationFeedIntentsTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val deviceId get() = DeviceIdProvider(app).getOrCreateDeviceId()

    @Before
    fun setUp() {
        startOnTheFeedScreen(app)
        // The setup captures k0 "Alpha news" at 1 000 and k1 "Beta alert" at 1 001, both from this
        // device. The unfiltered count is therefore 2 / 2.
        listOf("Alpha news", "Beta alert").forEachIndexed { i, title -> captureOnThisDevice(app, "k$i", title, 1_000L + i) }
    }

    private fun launchApp() = ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    private fun tab(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    private fun waitCount(text: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("feed-count") and hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun seedIntentScrollsToAndHighlightsTheNotification() {
        // Enough newer cards that the seeded one ("Alpha news", the oldest) starts below the window.
        (0 until 12).forEach { captureOnThisDevice(app, "n$it", "Newer $it", 5_000L + it) }
        // A cold start from a repost's tap: Android starts the window with the repost's content intent.
        val intent = Intent(app, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("extra_feed_filter_notification_key", "k0")
            .putExtra("extra_feed_filter_device_id", deviceId)
        // The notification is identified by key k0 together with this device's id.
        ActivityScenario.launch<Activity>(intent).use {
            // The feed's list changes while it is on its way to the card (here a new capture; on a phone the app
            // labels and behaviors read right after start): hold the clock once the list has started to move.
            compose.mainClock.autoAdvance = false
            val feedList = hasScrollToIndexAction() and hasAnyAncestor(hasTestTag("feed-screen"))
            // Each poll advances one frame. The wait ends once the feed list's scroll value is
            // above 0, that is, once it has left the top.
            compose.waitUntil(5_000) {
                compose.mainClock.advanceTimeByFrame()
                compose.onAllNodes(feedList).fetchSemanticsNodes().any { it.config[SemanticsProperties.VerticalScrollAxisRange].value() > 0f }
            }
            // Capturing at 9 000 puts a new card on top while the scroll to Alpha is still under
            // way.
            captureOnThisDevice(app, "n12", "Newest", 9_000L)
            // 15 is 2 from setup, plus 12, plus this one. The clock resumes only after the feed
            // holds the new card.
            runBlocking { withTimeout(5_000) { NotificationFeed.notifications.first { it.size == 15 } } }
            compose.mainClock.autoAdvance = true
            val highlighted = hasTestTag("feed-highlighted") and hasAnyDescendant(hasText("Alpha news"))
            compose.waitUntil(5_000) { compose.onAllNodes(highlighted).fetchSemanticsNodes().isNotEmpty() }
            // The highlighted card must be on screen, not just composed.
            compose.onNode(highlighted).assertIsDisplayed()
        }
    }

    @Test
    fun manualResendFromTheInlineMenuQueuesAPriorityZeroEnvelope() {
        // Capturing with a network id makes the card a network one. The toast and the envelope
        // below come from the menu's Send.
        val networkId = NetworkCredentialsRepository(app).create().networkId
        captureOnThisDevice(app, "k9", "Gamma", 9_000L, networkId = networkId)
        // The row id is needed because the manual envelope key embeds it.
        val id = runBlocking { NotiCleanDatabase.getInstance(app).notificationDao().getByKey("k9")!!.id }
        launchApp().use {
            tab("Notifications").performClick()
            // The feed reads the table on its own thread: the first card is Gamma's only once its row has reached the list,
            // and its icon (the menu's handle) is loaded after that.
            val gammaIcon = hasContentDescription("icon. Tap to open actions", substring = true) and hasAnyAncestor(hasTestTag("feed-row-0") and hasAnyDescendant(hasText("Gamma")))
            compose.waitUntil(5_000) { compose.onAllNodes(gammaIcon).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(gammaIcon).performClick()
            compose.onNode(hasContentDescription("Send")).performClick()
            compose.onNodeWithText("Confirm").performClick()
            compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == "Priority 0 envelope queued." }
            val envelopes = runBlocking { NotiCleanDatabase.getInstance(app).notificationDao().observeFeedEnvelopeSummaries().first() }
            // Only an envelope of this row whose key starts with "manual:<id>:" counts.
            assertTrue(envelopes.any { it.notificationId == id && it.envelopeKey.orEmpty().startsWith("manual:$id:") })
        }
    }

    @Test
    fun aSecondHomeShortcutReplacesTheFirstOrigin() {
        // Out of touch mode Compose focuses the feed's filter button and scrolls the pager back there.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        launchApp().use {
            // Both setup cards are from this device, so the linked-devices shortcut shows 0 / 2.
            compose.onNodeWithText("Show notifications of linked devices").performClick()
            waitCount("0 / 2")
            tab("Home").performClick()
            // The tab's page change runs on the effect dispatcher: Home's buttons come back a moment later.
            compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("Show notifications of this device").assertIsDisplayed() }.isSuccess }
            compose.onNodeWithText("Show notifications of this device").performClick()
            // 2 / 2 shows the second shortcut replaced the first origin instead of combining with
            // it.
            waitCount("2 / 2")
        }
    }
}
