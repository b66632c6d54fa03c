/*
 * Drives the app's Notifications tab under Robolectric, with notifications put in through the
 * app's ingest code so the feed reads them back from its real database. Each test launches the
 * app's launcher activity and switches to the tab with openFeed. Cards, counts and presets load on
 * background threads, so steps wait on semantics nodes rather than asserting at once. Results are
 * checked on screen (the feed-count text, toasts, broadcasts and started activities) and in the
 * database through the notification DAO (presets, pins, behavior rules). Matchers for the preset
 * picker are limited to the preset list's descendants, so names that also appear in the editor or
 * the list are not picked up.
 */
package com.prinotra.app.ui.screens.feed

import android.app.Activity
import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.semantics.SemanticsActions
import com.prinotra.app.data.linking.NetworkCredentialsRepository
import android.app.PendingIntent
import android.content.Intent
import com.prinotra.app.background.listeners.notificationfeed.NotificationActionRegistry
import com.prinotra.app.data.notifications.storage.PinnedStreamEntity
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prinotra.app.data.notifications.capture.NotificationEvent
import com.prinotra.app.data.notifications.ingest.NotificationIngestionService
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.preferences.DeviceIdProvider
import com.prinotra.app.preferences.DevelopersModePreferenceProvider
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Notifications page over notifications captured through the app's own ingest code. */
@RunWith(RobolectricTestRunner::class)
class NotificationFeedScreenTest {
    // Effects resume on the test's main thread, as on a device; the default unconfined dispatcher would
    // go on on the IO thread a coroutine came back from, where the screen's toasts can't be made.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule
    val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    /**
     * Read again on each use, so every helper gets the application Robolectric set up for the
     * running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        // Runs before each test and before its activity is launched.
        startOnTheFeedScreen(app)
        // Gives k0 "Alpha news" at 1000 and k1 "Beta alert" at 1001. Beta alert is the later one
        // and heads the list, which the pin and filter tests count on as their first card.
        listOf("Alpha news" to "first body", "Beta alert" to "second body").forEachIndexed { i, (title, text) ->
            captureOnThisDevice(app, "k$i", title, 1_000L + i, text)
        }
    }

    private fun openFeed() {
        // The tab role narrows the match, so another node with the text "Notifications" does not
        // make onNode fail for finding several nodes.
        compose.onNode(hasText("Notifications") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.waitForIdle()
    }

    /**
     * A substring match on the semantics tree: it tells whether a node is composed, not whether it
     * lies inside the window.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** The feed list and the presets come from the database on background threads. */
    private fun waitShown(text: String, visible: Boolean = true) = compose.waitUntil(5_000) { shown(text) == visible }

    /** The shown and total counts above the list (a card scrolled out of view is not composed). */
    private fun waitCount(text: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("feed-count") and hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches any node inside the open preset picker.
     */
    private val inPicker = hasAnyAncestor(hasTestTag("feed-preset-list"))

    /** Taps the row of the first of these presets that the open picker shows in the window, which expands it. */
    private fun expandShownPreset(names: List<String>) {
        // runCatching turns a failed display assertion into false, so names are tried in order. If
        // none is displayed, first throws.
        val name = names.first { runCatching { compose.onNode(hasText(it) and inPicker).assertIsDisplayed() }.isSuccess }
        compose.onNode(hasText(name) and inPicker).performClick()
    }

    /**
     * Expects the picker to be closed, since this opens it before expanding a row.
     */
    private fun expandPreset(vararg names: String) {
        compose.onNodeWithTag("feed-open-presets").performClick()
        expandShownPreset(names.toList())
    }

    /** An expanded row's actions may reach below the small test window: they are run by their click action. */
    private fun tapInPicker(matcher: SemanticsMatcher) = compose.onNode(matcher and inPicker).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Reads user and system presets alike, blocking the test thread; waitUntil conditions call it
     * repeatedly while polling.
     */
    private fun presets() = runBlocking { NotiCleanDatabase.getInstance(app).notificationDao().listFeedFilterPresets() }

    private fun openActionsOfFirstCard() {
        // Waits until at least one card's icon is composed. Index 0 then picks the first such node
        // in tree order, which is the top card.
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("icon. Tap to open actions", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasContentDescription("icon. Tap to open actions", substring = true))[0].performClick()
    }

    @Test
    fun browseTextFilterAndPresetSaveLoadDelete() {
        // use closes the scenario at the end, even when a step inside throws.
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            openFeed()
            waitShown("Alpha news"); assertTrue(shown("Beta alert"))
            compose.onNodeWithTag("feed-filter-toggle").performClick()
            // The title field is found by its label and by accepting text input, so plain "Title"
            // text elsewhere does not match.
            compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Alpha")
            waitShown("Beta alert", false); assertTrue(shown("Alpha news"))
            compose.onNodeWithTag("feed-save-filter").performClick()
            // The origin check leaves out system presets, which the app may have stored
            // beforehand.
            compose.waitUntil(5_000) { presets().any { it.origin != "system" && it.textFilters.isNotEmpty() } }
            // single fails if more than one user preset has text filters, so the save must have
            // added exactly one.
            val saved = presets().single { it.origin != "system" && it.textFilters.isNotEmpty() }
            // Load: clear the title, then pick the saved preset, which narrows the feed again.
            compose.onNode(hasSetTextAction() and hasText("Title")).performTextClearance()
            // With the title cleared, both cards are shown out of 2 before the preset is loaded.
            waitCount("2 / 2")
            expandPreset(saved.name)
            // The expanded row previews how many cards the preset would keep: 1 of the 2.
            compose.onNode(hasText("Would show: 1") and inPicker).assertExists()
            // The recap under the name ("Alpha" too) gives the title as typed, not its stored pattern.
            assertEquals(2, compose.onAllNodes(hasText("Alpha") and inPicker).fetchSemanticsNodes().size)
            tapInPicker(hasText("Apply filter"))
            // After the preset is applied, 1 of 2 is shown and Beta alert is gone.
            waitCount("1 / 2"); assertTrue(!shown("Beta alert"))
            expandPreset(saved.name)
            tapInPicker(hasContentDescription("Delete saved filter"))
            // Confirms the deletion in the dialog the delete icon opens.
            compose.onNodeWithText("Delete").performClick()
            // Waits for the row with the saved id to leave the database.
            compose.waitUntil(5_000) { presets().none { it.id == saved.id } }
        }
    }

    @Test
    fun pinAndUnpinFromTheInlineMenu() {
        launchApp().use {
            openFeed()
            openActionsOfFirstCard()
            compose.onNode(hasContentDescription("Pin")).performClick()
            // Counts the cards marked "Pinned" on screen, not the pin rows in the database.
            compose.waitUntil(5_000) { pinnedCount() == 1 }
            openActionsOfFirstCard()
            compose.onNode(hasContentDescription("Unpin")).performClick()
            compose.waitUntil(5_000) { pinnedCount() == 0 }
        }
    }

    @Test
    fun detailViewInDevelopersMode() {
        // Turned on before launch, so the app already starts in developers mode.
        DevelopersModePreferenceProvider(app).setEnabled(true)
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            openFeed()
            openActionsOfFirstCard()
            compose.onNode(hasContentDescription("Open notification details")).performClick()
            compose.waitForIdle()
            compose.onNodeWithTag("notification-detail").assertExists()
            // The detail view shows the captured package text (substring match).
            assertTrue(shown("com.example.app"))
        }
    }

    /**
     * The caller must close the returned scenario, as each test does with use.
     */
    private fun launchApp() = ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    private fun pinnedCount() = compose.onAllNodes(hasContentDescription("Pinned")).fetchSemanticsNodes().size

    @Test
    fun minimalAndMaximalFilterFromANotification() {
        // A copy of the first card (its app, channel and texts), which is pinned and the copy not: only the maximal
        // filter keeps the pin state, so only it leaves the copy out.
        captureOnThisDevice(app, "x1", "Beta alert", 900L, "second body")
        // The pin is stored with this device's id, the same one the captured notifications use.
        val deviceId = DeviceIdProvider(app).getOrCreateDeviceId()
        // Pins k1, the Beta alert card, and leaves its copy x1 unpinned.
        runBlocking { NotiCleanDatabase.getInstance(app).notificationDao().insertPin(PinnedStreamEntity(notificationKey = "k1", deviceId = deviceId)) }
        launchApp().use {
            openFeed()
            openActionsOfFirstCard()
            compose.onNode(hasContentDescription("Filter")).performClick()
            // The tap makes the minimal filter: k1 and its copy x1 match, so 2 of the 3
            // notifications (k0, k1, x1) are shown.
            waitCount("2 / 3")
            // The filter made from it opens the editor above the list; close it to reach the card again.
            compose.onNodeWithTag("feed-filter-toggle").performClick()
            openActionsOfFirstCard()
            // A long press makes the maximal filter, which also requires the pin: only k1 is left,
            // 1 of 3.
            compose.onNode(hasContentDescription("Filter")).performTouchInput { longClick() }
            waitCount("1 / 3")
        }
    }

    @Test
    fun typedNameIsSavedAndASystemPresetIsLocked() {
        // In developers mode the picker splits user and system presets into two tabs.
        DevelopersModePreferenceProvider(app).setEnabled(true)
        launchApp().use {
            openFeed()
            compose.onNodeWithTag("feed-filter-toggle").performClick()
            // Replaces whatever name the field already holds, rather than appending to it.
            compose.onNode(hasSetTextAction() and hasText("Filter name")).performTextReplacement("Mine")
            compose.onNodeWithTag("feed-save-filter").performClick()
            compose.waitUntil(5_000) { presets().any { it.name == "Mine" } }
            compose.onNodeWithTag("feed-open-presets").performClick()
            // System preset names are taken from the database, so the test does not depend on what
            // they are.
            val systemNames = presets().filter { it.origin == "system" }.map { it.name }
            // On the user tab, which the picker opens to, none of the system names is shown.
            assertTrue(systemNames.none { compose.onAllNodes(hasText(it) and inPicker).fetchSemanticsNodes().isNotEmpty() })
            compose.onNode(hasText("Mine") and inPicker).assertExists()
            compose.onNode(hasText("System") and inPicker).performClick()
            // Expands the first system preset that fits in the window.
            expandShownPreset(systemNames)
            tapInPicker(hasText("Apply filter"))
            // Saving while a system preset is loaded is refused with a toast instead of a change.
            compose.onNodeWithTag("feed-save-filter").performClick()
            // The toast is made on the main thread, which the rule's effect dispatcher provides.
            compose.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == "System filter cannot be modified." }
        }
    }

    @Test
    fun savingUnderAnotherPresetsNameAsksBeforeOverwritingIt() {
        // Sets the name and presses save. A name already in use brings up the overwrite dialog
        // rather than saving at once.
        val saveAs = { name: String ->
            compose.onNode(hasSetTextAction() and hasText("Filter name")).performTextReplacement(name)
            compose.onNodeWithTag("feed-save-filter").performClick()
        }
        launchApp().use {
            openFeed()
            compose.onNodeWithTag("feed-filter-toggle").performClick()
            // The first launch stores "Mine" with no text filters.
            saveAs("Mine")
            compose.waitUntil(5_000) { presets().any { it.name == "Mine" } }
        }
        launchApp().use {
            openFeed()
            compose.onNodeWithTag("feed-filter-toggle").performClick()
            compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Alpha")
            saveAs("Mine")
            // Cancel leaves the stored "Mine" as it is.
            compose.onNodeWithText("Cancel").performClick()
            saveAs("Mine")
            // Rewrite replaces the old "Mine".
            compose.onNodeWithText("Rewrite").performClick()
            // single also fails if a second "Mine" had been added instead.
            compose.waitUntil(5_000) { presets().single { it.name == "Mine" }.textFilters.isNotEmpty() }
        }
    }

    @Test
    fun browseShowsStatusAndPictureAndJumpsToBothEnds() {
        // The newest notification is tied to this network's id.
        val networkId = NetworkCredentialsRepository(app).create().networkId
        (2 until 10).forEach { captureOnThisDevice(app, "k$it", "Newer $it", 5_000L + it) }
        // At 9000 ms, k10 is the newest card and becomes row 0.
        captureOnThisDevice(app, "k10", "Newest", 9_000L, bigPicture = testIcon, networkId = networkId)
        launchApp().use {
            openFeed()
            // Alpha news, the oldest card at 1000 ms, is too far down to be composed.
            waitShown("Newest"); assertTrue(!shown("Alpha news"))
            // Tags carry the row index, so -0 points at "Newest", the top row.
            compose.onNodeWithTag("feed-timestamp-0").assertExists()
            compose.onNodeWithTag("feed-envelope-status-0").assertExists()
            compose.onNodeWithTag("feed-expand-0").performClick()
            // Expanding the row loads its big picture, which appears as a node described as a
            // notification image.
            compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("notification image", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // A scroll brings up the scrollbar and the jump buttons.
            compose.onNodeWithTag("feed-row-0").performTouchInput { swipeUp() }
            compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Jump to bottom")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasContentDescription("Jump to bottom")).performClick()
            // After the jump, the oldest card is composed again.
            waitShown("Alpha news")
            compose.onNode(hasContentDescription("Jump to top")).performClick()
            waitShown("Newest")
        }
    }

    @Test
    fun textFilterJoinsAndClausesInABlockAndOrBlocksWithTheirMatchModes() {
        // Three notifications now: Alpha news, Beta alert and Alpha alert.
        captureOnThisDevice(app, "k2", "Alpha alert", 2_000L)
        // Index i picks the i-th title field in tree order.
        val titleField = { i: Int -> compose.onAllNodes(hasSetTextAction() and hasText("Title"))[i] }
        // Uses the click action, so a node below the small window is still run. Index 0 takes the
        // first node with exactly this text.
        val tap = { text: String -> compose.onAllNodes(hasText(text))[0].performSemanticsAction(SemanticsActions.OnClick) }
        launchApp().use {
            openFeed()
            compose.onNodeWithTag("feed-filter-toggle").performClick()
            titleField(0).performTextInput("Alpha")
            // "Alpha" matches Alpha news and Alpha alert: 2 of 3.
            waitCount("2 / 3")
            tap("+AND")
            titleField(1).performTextInput("alert")
            // The AND clause "alert" in the same block leaves only Alpha alert: 1 of 3.
            waitCount("1 / 3")
            compose.onNode(hasContentDescription("Add OR block")).performSemanticsAction(SemanticsActions.OnClick)
            titleField(0).performTextInput("Beta")
            // With the OR block added, Beta alert is counted together with Alpha alert: 2 of 3.
            waitCount("2 / 3")
            tap("Matches")
            // Under "Matches" one card drops out (1 of 3). "Starts with" brings it back (2 of 3).
            waitCount("1 / 3")
            tap("Starts with")
            waitCount("2 / 3")
        }
    }

    @Test
    fun actionButtonRunsThroughTheViewModelAndThePrimaryLinkOpens() {
        runBlocking {
            // Ingests straight through the service, with one "Reply" action and one link.
            NotificationIngestionService(app).ingest(
                NotificationEvent(
                    key = "k9", packageName = "com.example.app9", title = "Gamma", text = "third body",
                    postedAt = 9_000L, capturedAt = 9_000L, removedAt = null, groupKey = null,
                    actions = listOf("Reply"), appIcon = null, notificationColor = null, largeIcon = null,
                    bigPicture = null, notificationStyle = null, channelId = "ch9", links = listOf("https://example.com/x"),
                    deviceId = DeviceIdProvider(app).getOrCreateDeviceId(),
                )
            )
        }
        // The action's intent is a broadcast, so the application shadow records it when it is
        // sent.
        NotificationActionRegistry.put("k9", listOf("Reply" to PendingIntent.getBroadcast(app, 0, Intent("test.REPLY"), PendingIntent.FLAG_IMMUTABLE)))
        launchApp().use {
            openFeed()
            // At 9000 ms, Gamma is newer than the setUp cards, so the -0 tags below point at it.
            waitShown("Gamma")
            compose.onNodeWithTag("feed-expand-0").performClick()
            compose.onNodeWithText("Reply").performClick()
            compose.waitUntil(5_000) { shadowOf(app).broadcastIntents.any { it.action == "test.REPLY" } }
            // Once the app it came from cancels the action, a tap says so.
            NotificationActionRegistry.get("k9", "Reply")!!.cancel()
            compose.onNodeWithText("Reply").performClick()
            waitShown("Action expired")
            compose.onNodeWithTag("feed-link-0").performClick()
            // nextStartedActivity consumes the recorded start. Its data must be the notification's
            // link.
            assertEquals("https://example.com/x", shadowOf(app).nextStartedActivity?.dataString)
        }
    }

    @Test
    fun filterAndPresetBehaviorLinksOpenTheBehaviorEditor() {
        // The behavior editor opens as an overlay, in place of the navigation bar.
        val overlayOpen = { compose.onAllNodes(hasText("Notifications") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).fetchSemanticsNodes().isEmpty() }
        // Reads behaviors with their filters from the database. Called again later to see what the
        // save changed.
        val rules = { runBlocking { NotiCleanDatabase.getInstance(app).notificationDao().listSpecificBehaviorsWithFilters() }.map { it.behavior } }
        // Names of the presets that some behavior points to through filterId. Behaviors whose
        // filterId matches no preset are dropped.
        val linked = rules().mapNotNull { behavior -> presets().firstOrNull { it.id == behavior.filterId }?.name }
        // User rules present before the test, to tell the new one apart and to check that none is
        // lost.
        val userRules = rules().filter { it.origin == "user" }.map { it.name }
        launchApp().use { scenario ->
            openFeed()
            // first throws if no linked preset is shown in the window.
            expandPreset(*linked.toTypedArray())
            tapInPicker(hasContentDescription("Go to linked behavior"))
            compose.waitUntil(5_000) { overlayOpen() }
            // Back goes through the activity's dispatcher, which closes the overlay.
            scenario.onActivity { (it as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed() }
            compose.waitUntil(5_000) { !overlayOpen() }
            compose.onNodeWithTag("feed-save-filter").performClick()
            // The link to the behavior editor appears only after the filter has been saved.
            compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("feed-open-behavior")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("feed-open-behavior").performClick()
            compose.waitUntil(5_000) { overlayOpen() }
            // Saved, the rule is stored once, linked to the saved filter (the newest preset), and the other user rules stay.
            compose.onNode(hasText("Save") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitUntil(5_000) { rules().count { it.origin == "user" } == userRules.size + 1 }
            // The new rule is the one user rule whose name was not there before.
            assertEquals(presets().first().id, rules().single { it.origin == "user" && it.name !in userRules }.filterId)
            assertTrue(rules().map { it.name }.containsAll(userRules))
        }
    }
}
