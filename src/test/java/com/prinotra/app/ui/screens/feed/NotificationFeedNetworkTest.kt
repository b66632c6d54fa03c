package com.prinotra.app.ui.screens.feed

import android.app.Activity
import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.prinotra.app.data.linking.NetworkCredentialsRepository
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The open Notifications page and the Settings overlays beside it. The Settings page keeps effects of
 * its own running, which a test dispatcher for effects (as the other feed tests use) would never let idle.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationFeedNetworkTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun tab(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    @Before
    fun setUp() {
        startOnTheFeedScreen(app)
        captureOnThisDevice(app, "k1", "Alpha news", 1_000L)
        // Out of touch mode Compose focuses the feed's filter button and scrolls the pager back there.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }

    @Test
    fun aNetworkCreatedInSettingsReachesTheOpenFeed() {
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            tab("Notifications").performClick()
            // The feed is loaded and open before the network is created, so the change must reach
            // an already open feed.
            compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("feed-count") and hasText("1 / 1")).fetchSemanticsNodes().isNotEmpty() }
            tab("Settings").performClick()
            compose.onNodeWithText("Linked devices").performScrollTo().performClick()
            compose.onNodeWithText("Create a new network").performScrollTo().performClick()
            // Network creation is asynchronous, so the test polls the repository for up to 10 s.
            compose.waitUntil(10_000) { NetworkCredentialsRepository(app).getCurrentNetworkId() != null }
            compose.onNode(hasContentDescription("Back")).performClick()
            tab("Notifications").performClick()
            // The card's icon opens its menu, which offers Send once this device is linked.
            val icon = hasContentDescription("icon. Tap to open actions", substring = true)
            compose.waitUntil(5_000) { compose.onAllNodes(icon).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(icon).performClick()
            // Send is offered only once the device is linked. Its appearing shows the open feed
            // picked up the new network.
            compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Send")).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
