/*
 * Drives the feed editor's pickers end to end under Robolectric. setUp ingests three notifications
 * through NotificationIngestionService. Each test then launches the launcher activity and checks
 * the "feed-count" label, read as matching over captured (for example "1 / 3"), after every
 * change. The helpers share one pattern: one() waits until exactly one node matches, and taps go
 * through the OnClick semantics action rather than a touch. pick() opens a picker from its field
 * card, types into the dialog's search, ticks the only toggle left and saves, so each search value
 * must narrow the dialog to one option.
 */
package com.prinotra.app.ui.screens.feed

import android.app.Activity
import android.app.Application
import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prinotra.app.data.notifications.capture.NotificationEvent
import com.prinotra.app.data.notifications.ingest.NotificationIngestionService
import com.prinotra.app.data.notifications.presets.ShippedBehaviorPresetCatalog
import com.prinotra.app.preferences.DeviceIdProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The feed editor's app picker and string-set pickers over notifications captured through the app's ingest. */
@RunWith(RobolectricTestRunner::class)
class NotificationFeedPickerFiltersTest {
    /**
     * Compose effects are queued on a StandardTestDispatcher given to the rule, as in the
     * row-filter tests.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        startOnTheFeedScreen(app)
        // Only the first capture uses this device's id; the other two use remote ids, so origin
        // filters split the three into 1 local and 2 external.
        val localId = DeviceIdProvider(app).getOrCreateDeviceId()
        // A local and an external "msg" notification get the shipped local / external message behaviors.
        runBlocking {
            // Each row is title, device, category, action. The keys run k0..k2 with packages
            // com.example.app0..2 and channels ch0..2. Alpha is local, "msg", "Reply"; Beta is
            // remote-1, "msg", "Open"; Gamma is remote-2 with no category and no action.
            listOf(
                listOf("Alpha news", localId, "msg", "Reply"),
                listOf("Beta alert", "remote-1", "msg", "Open"),
                listOf("Gamma note", "remote-2", null, null),
            ).forEachIndexed { i, (title, device, category, action) ->
                NotificationIngestionService(app).ingest(
                    NotificationEvent(
                        key = "k$i", packageName = "com.example.app$i", title = title, text = "body $i", category = category,
                        postedAt = 1_000L + i, capturedAt = 1_000L + i, removedAt = null, groupKey = null,
                        actions = listOfNotNull(action), appIcon = null, notificationColor = null, largeIcon = null,
                        bigPicture = null, notificationStyle = null, channelId = "ch$i", links = emptyList(), deviceId = device,
                    )
                )
            }
        }
    }

    /**
     * Waits for "3 / 3" before opening the filter panel, so all three captures are in the feed
     * before any filter is touched.
     */
    private fun launchFeed(): ActivityScenario<Activity> =
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).also {
            compose.onNode(hasText("Notifications") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
            waitCount("3 / 3")
            compose.onNodeWithTag("feed-filter-toggle").performClick()
            openSection(1, "Extended filters")
        }

    private fun waitCount(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("feed-count") and hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** The sections' list is the page's first lazy list after the name panel (the feed list follows). */
    private fun sections() =
        compose.onAllNodes(hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("feed-screen")) and !hasTestTag("feed-filter-panel"))[0]

    /** Opens one filter section (1 extended, 2 state) with the text section folded away. */
    private fun openSection(index: Int, title: String) {
        // The text section is folded only for index 1. launchFeed always opens section 1 first, so
        // by the time openSection(2) runs the text section is already folded, and tapping its
        // header again would reopen it.
        if (index == 1) one(hasText("Text filters") and hasClickAction()).performClick()
        // Scrolls the sections' list by index so the target header is composed before it is
        // tapped.
        sections().performScrollToIndex(index)
        one(hasText(title) and hasClickAction()).performClick()
    }

    /** The one node [matcher] finds, once it is there (dialogs and their lists come up a frame later). */
    private fun one(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Needs exactly one match: a second node with the same text also keeps the condition
        // false, and waitUntil throws after 5 seconds.
        compose.waitUntil(5_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().size == 1 }
        return compose.onNode(matcher)
    }

    /**
     * Taps a picker's field card or a filter chip of the editor through its click action: in the small
     * window the cards lie below the fold, and scrolling them into view does not settle here.
     */
    private fun tapFilter(text: String, chip: Boolean = false) =
        one(hasText(text) and if (chip) isSelectable() else hasClickAction()).click()

    /**
     * Calls the node's click handler directly, with no touch input or scroll into view.
     */
    private fun SemanticsNodeInteraction.click() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Limits the match to nodes inside a dialog, so the field card with the same text on the page
     * does not count.
     */
    private fun inDialog(matcher: SemanticsMatcher) = one(matcher and hasAnyAncestor(isDialog()))

    /** Opens a picker from its field card, finds [value] with the picker's search, ticks it and saves. */
    private fun pick(field: String, value: String) {
        tapFilter(field)
        // The search must leave a single toggleable row, for example "app1" out of
        // com.example.app0..2, or inDialog times out.
        inDialog(hasSetTextAction()).performTextInput(value)
        inDialog(isToggleable()).click()
        inDialog(hasText("Save") and hasClickAction()).click()
    }

    /**
     * The clear button's description is "Clear " followed by the field label.
     */
    private fun clear(field: String) = one(hasContentDescription("Clear $field")).click()

    @Test
    fun appPickerNarrowsTheFeedToTheChosenApp() {
        (0..2).forEach { shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.app$it" }) }
        launchFeed().use {
            // Only Beta comes from com.example.app1, so the count drops to one of three.
            pick("Select applications", "app1")
            waitCount("1 / 3")
        }
    }

    @Test
    fun categoryChannelActionAndDevicePickersListCapturedValuesAndNarrowTheFeed() {
        launchFeed().use {
            // Worked trace: category "msg" keeps Alpha and Beta (2); channel ch1 keeps Beta (1);
            // Has actions keeps Alpha and Beta (2), and "Reply" narrows to Alpha (1).
            pick("Select categories", "msg")
            waitCount("2 / 3")
            clear("Select categories")
            pick("Select app channels", "ch1")
            waitCount("1 / 3")
            clear("Select app channels")
            tapFilter("Has actions", chip = true)
            waitCount("2 / 3")
            pick("Select actions", "Reply")
            waitCount("1 / 3")
            clear("Select actions")
            // Has actions is tapped again to switch it off. External then keeps Beta and Gamma
            // (2), and remote-2 narrows to Gamma (1). Each earlier picker is cleared first so the
            // filters do not stack.
            tapFilter("Has actions", chip = true)
            tapFilter("External", chip = true)
            waitCount("2 / 3")
            pick("Select external devices", "remote-2")
            waitCount("1 / 3")
        }
    }

    @Test
    fun behaviorOverlayOpensTheFeedByAllDefaultAndAllSpecificBehaviors() {
        // Called twice because each behavior filter button leaves Settings for the feed, where the
        // count is checked.
        val openBehaviors = {
            one(hasText("Settings") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
            one(hasText("Behaviors") and hasClickAction()).click()
        }
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            openBehaviors()
            one(hasContentDescription("Filter feed by default-applied behaviors")).click()
            waitCount("1 / 3")
            openBehaviors()
            one(hasText("Specific behaviors...") and hasClickAction()).click()
            one(hasContentDescription("Filter feed by all specific behaviors")).click()
            waitCount("2 / 3")
        }
    }

    @Test
    fun appliedBehaviorPickerNarrowsTheFeedToThatBehavior() {
        launchFeed().use {
            // launchFeed left Extended filters open and Text filters folded, so this call opens
            // State filters without touching the text header.
            openSection(2, "State filters")
            tapFilter("Specific behavior", chip = true)
            waitCount("2 / 3")
            // Picking the shipped local message behavior by id keeps only Alpha, the single local
            // "msg" notification.
            pick("Select behaviors", ShippedBehaviorPresetCatalog.DEFAULT_LOCAL_MSG_BEHAVIOR_ID)
            waitCount("1 / 3")
        }
    }
}
