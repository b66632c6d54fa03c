/*
 * Covers the feed editor's chip rows, the summaries of folded sections, and saving a copy of a
 * preset. setUp only prepares the feed screen; each test ingests its own notifications through
 * capture(), which fills a NotificationEvent from a key plus optional device, priority, actions
 * and group flag. launchFeed opens the Notifications tab and the filter panel without opening a
 * section, so each test calls openSection or taps headers itself. Chips are tapped with tap(),
 * which matches only selectable nodes, counts are read from the "feed-count" label, and saved
 * presets are read straight from the DAO.
 */
package com.prinotra.app.ui.screens.feed

import android.app.Activity
import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prinotra.app.data.notifications.capture.NotificationEvent
import com.prinotra.app.data.notifications.ingest.NotificationIngestionService
import com.prinotra.app.data.notifications.presets.ShippedBehaviorPresetCatalog
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.preferences.DevelopersModePreferenceProvider
import com.prinotra.app.preferences.DeviceIdProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The feed editor's origin, priority, actions, grouping and state rows, and saving a copy of a preset. */
@RunWith(RobolectricTestRunner::class)
class NotificationFeedRowFiltersTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each read asks DeviceIdProvider again; capture uses it as the default device,
     * which makes a card local.
     */
    private val localId get() = DeviceIdProvider(app).getOrCreateDeviceId()

    @Before
    fun setUp() {
        startOnTheFeedScreen(app)
    }

    /**
     * Packages are "com.example." plus the key, so every capture has its own app, and all captures
     * share channel "ch". isGroup also sets groupKey "g".
     */
    private fun capture(
        key: String, title: String, at: Long, deviceId: String = localId, priority: Int? = null,
        actions: List<String> = emptyList(), isGroup: Boolean = false,
    ) = runBlocking {
        NotificationIngestionService(app).ingest(
            NotificationEvent(
                key = key, packageName = "com.example.$key", title = title, text = "body of $title", priority = priority,
                postedAt = at, capturedAt = at, removedAt = null, groupKey = if (isGroup) "g" else null,
                actions = actions, appIcon = null, notificationColor = null, largeIcon = null, bigPicture = null,
                notificationStyle = null, channelId = "ch", links = emptyList(), deviceId = deviceId, isGroup = isGroup,
            )
        )
    }

    /**
     * Only waits for idle here; each test checks its own expected count right after launching.
     */
    private fun launchFeed() = ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).also {
        compose.onNode(hasText("Notifications") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.waitForIdle()
        compose.onNodeWithTag("feed-filter-toggle").performClick()
    }

    private fun waitCount(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("feed-count") and hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** The sections' list is the page's first lazy list after the name panel (the feed list follows). */
    private fun sections() =
        compose.onAllNodes(hasScrollToNodeAction() and hasAnyAncestor(hasTestTag("feed-screen")) and !hasTestTag("feed-filter-panel"))[0]

    /** Opens one filter section (0 text, 1 extended, 2 state) with the text section folded away. */
    private fun openSection(index: Int, title: String) {
        // The text header is always tapped, which folds the open text section. Call this once per
        // launch, before the text section has been folded another way.
        compose.onNode(hasText("Text filters") and hasClickAction()).performClick()
        sections().performScrollToIndex(index)
        compose.onNode(hasText(title) and hasClickAction()).performClick()
    }

    /** Taps a filter chip (a card's "External" origin label is clickable too, but not selectable). An open section is
     *  one list item, so all its chips are composed; the tap goes to the chip's click action, because an animated
     *  scroll of the sections' list (performScrollTo) never lets Compose go idle under Robolectric here. */
    private fun tap(label: String) {
        // onNode fails if more than one selectable node carries the label, so chip labels such as
        // "2" must be unique among the open chips.
        compose.onNode(hasText(label) and isSelectable()).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Blocks on the DAO on every call, so each assertion sees the rows written by the UI up to
     * that moment.
     */
    private fun presets() = runBlocking { NotiCleanDatabase.getInstance(app).notificationDao().listFeedFilterPresets() }

    @Test
    fun originPriorityActionsAndGroupingRowsNarrowTheFeed() {
        // Turned on so the grouping row with "Group summary" and "Not grouping" is shown.
        DevelopersModePreferenceProvider(app).setEnabled(true)
        // A group summary is only stored while the shipped "ignore group notifications" rule is off.
        runBlocking {
            val dao = NotiCleanDatabase.getInstance(app).notificationDao()
            val groupRule = dao.listSpecificBehaviorsWithFilters().single { it.behavior.id == ShippedBehaviorPresetCatalog.SYSTEM_IGNORE_GROUP_BEHAVIOR_ID }
            dao.upsertSpecificBehavior(groupRule.behavior.copy(enabled = false))
        }
        // Alpha is local, priority 2, with "Reply"; Beta is external with priority 0 and no
        // actions; Gamma is a local group summary.
        capture("a", "Alpha", at = 3_000, priority = 2, actions = listOf("Reply"))
        capture("b", "Beta", at = 2_000, deviceId = "peer-device", priority = 0)
        capture("c", "Gamma", at = 1_000, isGroup = true)
        launchFeed().use {
            waitCount("3 / 3")
            openSection(1, "Extended filters")
            // External keeps Beta (1); adding Has actions leaves 0, since Beta has no actions;
            // dropping External leaves Alpha (1); dropping Has actions restores 3.
            tap("External"); waitCount("1 / 3")
            tap("Has actions"); waitCount("0 / 3")
            tap("External"); waitCount("1 / 3")
            tap("Has actions"); waitCount("3 / 3")
            // Priority chip "2" keeps only Alpha. With No actions (Beta and Gamma, 2) and then
            // Group summary, only Gamma is left.
            tap("2"); waitCount("1 / 3")
            tap("2"); waitCount("3 / 3")
            tap("No actions"); waitCount("2 / 3")
            tap("Group summary"); waitCount("1 / 3")
            tap("Not grouping")
            // No count is checked after Not grouping; the test only waits until the first card's
            // title is Beta.
            compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("feed-title-0") and hasText("Beta")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun stateRowNarrowsToPinnedAndToTheAppliedBehavior() {
        // Alpha and Beta are local cards with no applied specific behavior.
        capture("a", "Alpha", at = 1_000)
        capture("b", "Beta", at = 2_000)
        // The shipped Noti-Clean rule applies to the team's notifications and pins them.
        capture("n", "Team news", at = 3_000, deviceId = "noti-clean-team")
        launchFeed().use {
            waitCount("3 / 3")
            openSection(2, "State filters")
            // Pinned keeps only the team card, which the shipped rule pins; tapping again clears
            // it. Default behavior keeps Alpha and Beta (2), and Specific behavior brings the
            // count to 1, the team card.
            tap("Pinned"); waitCount("1 / 3")
            tap("Pinned"); waitCount("3 / 3")
            tap("Default behavior"); waitCount("2 / 3")
            tap("Specific behavior"); waitCount("1 / 3")
        }
    }

    @Test
    fun foldedSectionsSummariseTheirFilters() {
        // The grouping row shows in developers mode.
        DevelopersModePreferenceProvider(app).setEnabled(true)
        capture("a", "Parcel", at = 1_000, priority = 2)
        capture("b", "Beta", at = 2_000)
        launchFeed().use {
            compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Parcel")
            openSection(1, "Extended filters")
            // Priority 2 and then Not grouping both keep Parcel, which is not a group card, so the
            // count stays "1 / 2".
            tap("2"); waitCount("1 / 2")
            tap("Not grouping"); waitCount("1 / 2")
            // Folding Extended filters leaves all three headers folded, so each one shows its
            // summary.
            compose.onNode(hasText("Extended filters") and hasClickAction()).performClick()
            // A header's clickable row holds its title and, below it, the summary.
            val header = { title: String -> compose.onNode(hasText(title) and hasClickAction()).fetchSemanticsNode().config[SemanticsProperties.Text].map { it.text } }
            assertEquals(listOf("Text filters", "Parcel"), header("Text filters"))
            assertEquals(listOf("Extended filters", "Priority 2 • Not grouping"), header("Extended filters"))
            // Nothing is chosen in State filters yet, so its header has a title and no summary.
            assertEquals(listOf("State filters"), header("State filters"))
            compose.onNode(hasText("State filters") and hasClickAction()).performClick()
            // Parcel is not pinned, so Pinned together with the title filter leaves none.
            tap("Pinned"); waitCount("0 / 2")
            compose.onNode(hasText("State filters") and hasClickAction()).performClick()
            assertEquals(listOf("State filters", "Pinned"), header("State filters"))
        }
    }

    @Test
    fun saveCopyOfALoadedPresetThenOverwriteTheCopy() {
        capture("a", "Alpha", at = 1_000)
        capture("b", "Beta", at = 2_000)
        launchFeed().use {
            compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Alpha")
            compose.onNode(hasSetTextAction() and hasText("Filter name")).performTextReplacement("Mine")
            compose.onNodeWithTag("feed-save-filter").performClick()
            // Save copy is offered once the saved preset is the opened one.
            sections().performScrollToIndex(3)
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("Save copy")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasText("Save copy") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
            // Waits until the copy has text filters, not just a row, before comparing its filters
            // with the original's.
            compose.waitUntil(5_000) { presets().singleOrNull { it.name == "Mine (2)" }?.textFilters.orEmpty().isNotEmpty() }
            assertEquals(presets().single { it.name == "Mine" }.textFilters.map { it.title }, presets().single { it.name == "Mine (2)" }.textFilters.map { it.title })
            // Saving again overwrites the copy, which is now the opened preset: still one copy, with the new title.
            sections().performScrollToIndex(0)
            compose.onNode(hasSetTextAction() and hasText("Title")).performTextReplacement("Beta")
            waitCount("1 / 2")
            compose.onNodeWithTag("feed-save-filter").performClick()
            // The preset row and its filters are written one after the other.
            compose.waitUntil(5_000) { presets().single { it.name == "Mine (2)" }.textFilters.singleOrNull()?.title.orEmpty().contains("Beta") }
            // Still exactly one "Mine (2)" after the second save, and the original "Mine" keeps
            // its "Alpha" title filter.
            assertEquals(1, presets().count { it.name == "Mine (2)" })
            assertTrue(presets().single { it.name == "Mine" }.textFilters.single().title.contains("Alpha"))
        }
    }
}
