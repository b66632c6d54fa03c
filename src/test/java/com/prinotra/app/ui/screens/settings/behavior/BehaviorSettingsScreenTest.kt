/*
 * Drives the Behavior settings screen inside a Robolectric ComponentActivity against the real
 * process-wide database. It then checks what was stored, either by reading the rules back through
 * the DAO or by running them through SpecificBehaviorEvaluator as capture does. Each test calls
 * show() first: it reads the rules once so the database exists before composition, then sets the
 * screen as the activity's content. Saves land asynchronously, so assertions poll rules() with
 * waitUntil instead of reading once. After each test, closeDatabase removes the screen and forgets
 * the singleton, so the next test starts from a freshly seeded database.
 */
package com.prinotra.app.ui.screens.settings.behavior

import android.app.Application
import com.prinotra.app.data.notifications.feed.forgetDatabase
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.prinotra.app.data.notifications.presets.ShippedBehaviorPresetCatalog
import com.prinotra.app.data.notifications.rules.AppliedBehaviorSource
import com.prinotra.app.data.notifications.rules.DeviceOrigin
import com.prinotra.app.data.notifications.rules.SpecificBehaviorEvaluationInput
import com.prinotra.app.data.notifications.rules.SpecificBehaviorEvaluator
import com.prinotra.app.data.notifications.rules.SpecificNotificationHandling
import com.prinotra.app.data.notifications.rules.TextMatchMode
import com.prinotra.app.data.notifications.rules.TextMatcher
import com.prinotra.app.data.notifications.storage.FeedFilterPresetEntity
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.data.notifications.storage.NotificationEntity
import com.prinotra.app.data.notifications.storage.toRule
import com.prinotra.app.preferences.BehaviorPreferenceProvider
import com.prinotra.app.preferences.ExternalNotificationBehavior
import com.prinotra.app.preferences.LocalDevelopersModeEnabled
import com.prinotra.app.preferences.RepostNotificationPriority
import com.prinotra.app.preferences.ThisDeviceNotificationBehavior
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The Behavior overlay against a real database: what is clicked there is what capture reads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BehaviorSettingsScreenTest {
    /**
     * An empty rule creates no activity of its own; the content goes onto the Robolectric activity
     * below, and the rule finds nodes in it and waits for idleness.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Built and moved through setup for every test instance; JUnit makes a new instance per test
     * method, so no activity is shared between tests.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * Lazy, so the database is first opened inside a test; after forgetDatabase, the next test's
     * getInstance call yields a new instance.
     */
    private val dao by lazy { NotiCleanDatabase.getInstance(activity).notificationDao() }

    /**
     * Reads every stored specific behavior with its filter, blocking until done, and maps each row
     * to its rule model. Each call is a fresh read, so it serves both as a waitUntil condition and
     * as the value asserted.
     */
    private fun rules() = runBlocking { dao.listSpecificBehaviorsWithFilters() }.map { it.toRule() }

    /**
     * When createFromFilterPresetName is given, createFromFilterToken is passed as 1, otherwise 0;
     * the other callbacks default to doing nothing.
     */
    private fun show(
        editorOnlyFromFilter: Boolean = false,
        createFromFilterPresetName: String? = null,
        onNavigateBack: () -> Unit = {},
        onOpenBehaviorInFeed: (String) -> Unit = {},
        onOpenFilterInFeed: (String) -> Unit = {},
        developersMode: Boolean = false,
    ) {
        rules() // opens and seeds the database before the screen reads it
        activity.setContent {
            // The developers-mode flag reaches the screen only through this composition local, not
            // as a parameter.
            CompositionLocalProvider(LocalDevelopersModeEnabled provides developersMode) {
                BehaviorSettingsScreen(
                    context = activity,
                    onNavigateBack = onNavigateBack,
                    editorOnlyFromFilter = editorOnlyFromFilter,
                    createFromFilterPresetName = createFromFilterPresetName,
                    createFromFilterToken = if (createFromFilterPresetName != null) 1 else 0,
                    onOpenFilterInFeed = onOpenFilterInFeed,
                    onOpenBehaviorInFeed = onOpenBehaviorInFeed,
                )
            }
        }
        // Lets the first composition settle before a test starts looking up nodes.
        compose.waitForIdle()
    }

    /**
     * The order matters: the content is cleared and idled first, so nothing is still observing the
     * database when it is forgotten.
     */
    @After
    fun closeDatabase() {
        // The database is a process-wide singleton; each test starts from a fresh one, once the
        // screen that observes it is gone.
        activity.setContent {}
        compose.waitForIdle()
        forgetDatabase()
    }

    /**
     * The first "Repost" node in tree order is the this-device choice and the second is the
     * external one; "High" is picked between them. The result is read from
     * BehaviorPreferenceProvider rather than the database.
     */
    @Test
    fun defaultBehaviorsAndRepostPrioritiesAreStored() {
        show()
        compose.onAllNodesWithText("Repost")[0].performClick()
        compose.onNodeWithText("High").performClick()
        compose.onAllNodesWithText("Repost")[1].performClick()
        compose.waitForIdle()
        val provider = BehaviorPreferenceProvider(activity)
        assertEquals(ThisDeviceNotificationBehavior.REPOST, provider.thisDeviceBehavior)
        assertEquals(RepostNotificationPriority.HIGH, provider.thisDeviceRepostPriority)
        assertEquals(ExternalNotificationBehavior.REPOST, provider.externalBehavior)
    }

    @Test
    fun addedRuleIsSavedWithItsOwnFilterAndGeneratedName() {
        // A feed filter already holds the rule's name, so the rule's own preset is named "Dismiss (2)".
        val feedFilterId = runBlocking { dao.insertFeedFilterPreset(FeedFilterPresetEntity(name = "Dismiss")) }
        show()
        compose.onNodeWithContentDescription("Add new").performClick()
        // "Dismiss" matches more than one node on screen; the last one in tree order is clicked.
        compose.onAllNodesWithText("Dismiss").onLast().performClick()
        compose.onNodeWithText("Text filters").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Invoice")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // The rule's name is "Dismiss" even though its own preset had to become "Dismiss (2)"; the
        // wait covers the asynchronous save.
        compose.waitUntil(5_000) { rules().any { it.name == "Dismiss" } }
        val rule = rules().first { it.name == "Dismiss" }
        assertEquals(SpecificNotificationHandling.DISMISS, rule.action.handling)
        assertEquals(listOf(TextMatcher("Invoice", TextMatchMode.CONTAINS)), rule.filter.titleMatchers)
        // A non-zero id that differs from the feed filter's shows that the rule has its own preset
        // and is not linked to the existing one.
        assertTrue(rule.filterPresetId != 0L && rule.filterPresetId != feedFilterId)

        // Edited again, its own fields are there to change, and the change is what is stored.
        compose.onNodeWithText(". Dismiss", substring = true).performScrollTo().performClick()
        // Sends the node's click semantics action directly instead of a touch gesture at its
        // centre, so the handler runs whatever is drawn over that point.
        compose.onNodeWithContentDescription("Edit").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Text filters").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Invoice")).performTextReplacement("Receipt")
        // The changed title is an unsaved change: leaving for the feed asks first.
        compose.onNode(hasContentDescription("Filter feed by this behavior") and inDialog).performClick()
        compose.onNodeWithText("Leave the editor without saving?").assertExists()
        // Cancelling the prompt keeps the editor open with "Receipt" still unsaved; onLast picks
        // the prompt's Cancel over the editor's own.
        compose.onAllNodesWithText("Cancel").onLast().performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.waitUntil(5_000) { rules().first { it.name == "Dismiss" }.filter.titleMatchers == listOf(TextMatcher("Receipt", TextMatchMode.CONTAINS)) }
        // The preset id is unchanged, so saving an edit rewrites the rule's own preset rather than
        // creating a new one.
        assertEquals(rule.filterPresetId, rules().first { it.name == "Dismiss" }.filterPresetId)
    }

    @Test
    fun duplicateNameBlocksSaving() {
        show()
        compose.onNodeWithContentDescription("Add new").performClick()
        // This is the same name as the transport field below, which already belongs to a stored
        // rule, so the name clashes.
        compose.onNode(hasSetTextAction() and hasText("Behavior name")).performTextReplacement("${ShippedBehaviorPresetCatalog.SHIPPED_USER_PRESET_PREFIX}Transport")
        compose.onNodeWithText("Name already exists", substring = true).assertExists()
        compose.onNodeWithText("Save").performScrollTo().assertIsNotEnabled()
    }

    @Test
    fun rulesAreReorderedToggledDuplicatedDeletedAndRestored() {
        show()
        // Expected orders below are written in terms of these positions, so the seeded data must
        // hold at least two user rules.
        val before = rules().filterNot { it.isSystem }.map { it.name }
        // Opens the first user rule's row; the Move down control used next acts on it.
        compose.onNodeWithText(before[0], substring = true).performScrollTo().performClick()
        compose.onNodeWithContentDescription("Move down").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The swap commits after its animation step.
        compose.mainClock.advanceTimeBy(1_000)
        // The Robolectric main looper is also run forward, so work posted after the clock advance
        // executes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Only the first two user rules swap places; the rest keep their order.
        compose.waitUntil(5_000) { rules().filterNot { it.isSystem }.map { it.name } == listOf(before[1], before[0]) + before.drop(2) }

        // Disabled switches are excluded by isEnabled(). After the swap, the first enabled switch
        // belongs to before[1], which is what the next wait checks.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch) and isEnabled())[0].performScrollTo().performClick()
        // The list is saved by deleting the user rows and writing them again, so a read in between sees none.
        compose.waitUntil(5_000) { rules().firstOrNull { it.name == before[1] }?.enabled == false }

        // Duplicating stores a rule named after its source with " copy" appended.
        compose.onAllNodesWithText("Duplicate")[0].performScrollTo().performClick()
        compose.waitUntil(5_000) { rules().any { it.name == "${before[1]} copy" } }

        // "Remove" confirms the deletion.
        compose.onNodeWithContentDescription("Delete").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Remove").performClick()
        // The expected list shows the copy placed directly after its source and before[0] gone.
        compose.waitUntil(5_000) { rules().filterNot { it.isSystem }.map { it.name } == listOf(before[1], "${before[1]} copy") + before.drop(2) }

        // "Apply filter" confirms the restore; the deleted before[0] must then be stored again.
        compose.onNodeWithText("Restore default presets").performScrollTo().performClick()
        compose.onNodeWithText("Apply filter").performClick()
        compose.waitUntil(5_000) { rules().any { it.name == before[0] } }
    }

    @Test
    fun ruleCreatedFromFeedFilterIsLinkedToIt() {
        val presetId = runBlocking { dao.insertFeedFilterPreset(FeedFilterPresetEntity(name = "Mail")) }
        // Captured before the screen is shown, so the final check can compare the order against
        // the rules that existed before.
        val userRules = rules().filterNot { it.isSystem }.map { it.name }
        var navigatedBack = false
        // Back takes the screen away, as the host does with its overlay.
        show(editorOnlyFromFilter = true, createFromFilterPresetName = "Mail", onNavigateBack = { navigatedBack = true; activity.setContent {} })
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // No Save node left means the editor is out of the composition.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Save").fetchSemanticsNodes().isEmpty() }
        assertTrue(navigatedBack)
        // The generated name combines the linked filter's name with the handling, giving "Mail :
        // Store".
        compose.waitUntil(5_000) { rules().any { it.name == "Mail : Store" } }
        assertEquals(presetId, rules().first { it.name == "Mail : Store" }.filterPresetId)
        // The new rule is stored first, ahead of every existing user rule, whose order is
        // unchanged.
        assertEquals(listOf("Mail : Store") + userRules, rules().filterNot { it.isSystem }.map { it.name })
    }

    /**
     * The name of a shipped user rule that is present after seeding; several tests find its row or
     * resolve against it.
     */
    private val transport = "${ShippedBehaviorPresetCatalog.SHIPPED_USER_PRESET_PREFIX}Transport"
    /**
     * Matches only nodes inside a dialog, so that editor controls are told apart from the same
     * labels on the screen behind.
     */
    private val inDialog = hasAnyAncestor(isDialog())

    /** What capture decides for a local notification of the transport category, from the stored rules. */
    private fun captureTransport() = SpecificBehaviorEvaluator.resolve(
        rules = rules(),
        input = SpecificBehaviorEvaluationInput("com.bus", "Bus 12", "Due", "transport", 0, false, DeviceOrigin.LOCAL, null, null),
        defaultThisDeviceBehavior = ThisDeviceNotificationBehavior.STORE,
        defaultExternalBehavior = ExternalNotificationBehavior.RECEIVE,
        defaultThisDeviceRepostPriority = null,
        defaultExternalRepostPriority = null,
    )

    @Test
    fun rulesAreBrowsedBySearchTabsAndShade() {
        // The "System perspective" tab is exercised here with developers mode switched on.
        show(developersMode = true)
        // In the default view, rows containing "Noti-Clean" are hidden; they appear only under the
        // system perspective.
        compose.onNodeWithText("Noti-Clean", substring = true).assertDoesNotExist()
        compose.onNodeWithText("System perspective").performClick()
        compose.onNodeWithText("Noti-Clean", substring = true).assertExists()
        compose.onNodeWithText("User space").performClick()
        compose.onNodeWithText("Filters").performScrollTo().performClick()
        // With the query "transport", rows containing "Message" are filtered out.
        compose.onNode(hasSetTextAction() and hasText("Query")).performTextInput("transport")
        compose.onNodeWithText("Message", substring = true).assertDoesNotExist()
        // The query is cleared, so the next check depends only on the "Ignore" filter.
        compose.onNode(hasSetTextAction() and hasText("Query")).performTextReplacement("")
        compose.onNodeWithText("Ignore").performScrollTo().performClick()
        compose.onNodeWithText(transport, substring = true).assertExists()
        compose.onNodeWithText("Message", substring = true).assertDoesNotExist()
    }

    @Test
    fun systemRuleIsViewOnlyAndEditedRuleIsWhatCaptureUses() {
        show()
        // "Noti-Clean" is a rule shown under "View", not "Edit", and its editor cannot save.
        compose.onNodeWithText("Noti-Clean", substring = true).performScrollTo().performClick()
        compose.onNodeWithContentDescription("View").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Save").performScrollTo().assertIsNotEnabled()
        compose.onNodeWithText("Cancel").performClick()

        compose.onNodeWithText(transport, substring = true).performScrollTo().performClick()
        compose.onNodeWithContentDescription("Edit").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNode(hasSetTextAction() and hasText("Behavior name")).performTextReplacement("Buses")
        // inDialog is needed because the same "Repost" and "High" labels are also present on the
        // screen behind the editor.
        compose.onNode(hasText("Repost") and inDialog).performScrollTo().performClick()
        compose.onNode(hasText("High") and inDialog).performScrollTo().performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.waitUntil(5_000) { rules().any { it.name == "Buses" } }
        // The defaults passed in are STORE and RECEIVE with no priority, so REPOST and HIGH can
        // only come from the edited rule.
        val repost = captureTransport()
        assertEquals(SpecificNotificationHandling.REPOST, repost.handling)
        assertEquals(RepostNotificationPriority.HIGH, repost.repostPriority)
        assertEquals("Buses", repost.specificRuleName)

        // Switched off in the editor, the rule no longer decides.
        compose.onNodeWithContentDescription("Edit").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The first switch inside the editor dialog is the rule's on/off switch.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch) and inDialog)[0].performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.waitUntil(5_000) { rules().firstOrNull { it.name == "Buses" }?.enabled == false }
        // A disabled rule no longer matches, so the result falls back to the default behaviour.
        assertEquals(AppliedBehaviorSource.DEFAULT, captureTransport().source)
    }

    @Test
    fun editorPickersSaveCategoriesChannelsOriginDevicesAndPriority() {
        runBlocking {
            // This stored notification supplies dev-2, promo and deals, which the test expects the
            // pickers to list.
            dao.insert(NotificationEntity(notificationKey = "k1", deviceId = "dev-2", packageName = "com.shop", postedAt = 1, capturedAt = 1, removedAt = null, groupKey = null, title = "Sale", text = "Now", category = "promo", priority = 1, notificationStyle = null, channelId = "deals", notificationColor = null, actions = emptyList(), links = emptyList()))
        }
        show()
        compose.onNodeWithContentDescription("Add new").performClick()
        compose.onNodeWithText("Extended filters").performScrollTo().performClick()
        // The External origin is selected before the device, category and channel pickers are
        // opened.
        compose.onNodeWithText("External").performScrollTo().performClick()
        for ((field, value) in listOf("Select external devices" to "dev-2", "Select categories" to "promo", "Select app channels" to "deals")) {
            compose.onNodeWithText(field).performScrollTo().performClick()
            compose.onNodeWithText(value).assertExists()
            // Ticks the first checkbox in the open picker; onLast then picks the picker's Save
            // rather than the editor's.
            compose.onAllNodes(isToggleable() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox))[0].performClick()
            compose.onAllNodesWithText("Save").onLast().performClick()
        }
        compose.onNodeWithText("Select applications").performScrollTo().performClick()
        // The application list fills asynchronously; the test's own package is expected among the
        // entries.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(activity.packageName).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(activity.packageName).performClick()
        compose.onAllNodesWithText("Save").onLast().performClick()
        // Selects priority 1 and checks that it shows as selected.
        compose.onNodeWithText("1").performScrollTo().performSemanticsAction(SemanticsActions.OnClick).assertIsSelected()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        // Nothing changed the handling or the name, so the auto name is "Store".
        compose.waitUntil(5_000) { rules().any { it.name == "Store" } }
        val filter = rules().first { it.name == "Store" }.filter
        assertEquals(setOf(DeviceOrigin.EXTERNAL), filter.origins)
        assertEquals(setOf("dev-2"), filter.originDeviceIds)
        assertEquals(setOf("promo"), filter.categories)
        assertEquals(setOf("deals"), filter.appChannelIds)
        assertEquals(setOf(1), filter.priorities)
        assertEquals(setOf(activity.packageName), filter.sourceApps)
    }

    @Test
    fun rulesStepUpAndJumpToEndAndStart() {
        show()
        val before = rules().filterNot { it.isSystem }.map { it.name }
        compose.onNodeWithText(before[0], substring = true).performScrollTo().performClick()
        // A long click on Move down sends the rule straight to the end of the user rules.
        compose.onNodeWithContentDescription("Move down").performScrollTo().performSemanticsAction(SemanticsActions.OnLongClick)
        compose.waitUntil(5_000) { rules().filterNot { it.isSystem }.map { it.name } == before.drop(1) + before[0] }
        // A single Move up is one step and, like the swap above, commits only after its animation
        // time has passed.
        compose.onNodeWithContentDescription("Move up").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.mainClock.advanceTimeBy(1_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The rule now sits second to last, just before the former last rule.
        compose.waitUntil(5_000) { rules().filterNot { it.isSystem }.map { it.name } == before.drop(1).dropLast(1) + before[0] + before.last() }
        compose.onNodeWithContentDescription("Move up").performScrollTo().performSemanticsAction(SemanticsActions.OnLongClick)
        // A long click on Move up sends it to the start, which restores the original order.
        compose.waitUntil(5_000) { rules().filterNot { it.isSystem }.map { it.name } == before }
    }

    @Test
    fun ruleOpensItsFilterAndNotificationsInFeed() {
        val opened = mutableListOf<String>()
        show(onOpenFilterInFeed = { opened += "filter:$it" }, onOpenBehaviorInFeed = { opened += "rule:$it" })
        compose.onNodeWithText(transport, substring = true).performScrollTo().performClick()
        // Records "filter:" with the rule's preset name.
        compose.onNodeWithContentDescription("Open affected filter").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // Records "rule:" with the rule's id.
        compose.onNodeWithContentDescription("On feed").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // From the editor with unsaved changes, leaving asks first.
        compose.onNodeWithContentDescription("Edit").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.onNode(hasSetTextAction() and hasText("Behavior name")).performTextReplacement("Buses")
        // With a rename pending, this asks first; "Discard" lets it go on and record a second
        // "filter:" entry.
        compose.onNodeWithContentDescription("Open filter in feed").performClick()
        compose.onNodeWithText("Discard").performClick()
        // The rule is still found under its shipped name, since the rename was discarded.
        val rule = rules().first { it.name == transport }
        assertEquals(listOf("filter:${rule.filterPresetName}", "rule:${rule.id}", "filter:${rule.filterPresetName}"), opened)
    }

    @Test
    fun linkedFeedFilterIsPickedInEditor() {
        val presetId = runBlocking { dao.insertFeedFilterPreset(FeedFilterPresetEntity(name = "Mail")) }
        show()
        compose.onNodeWithContentDescription("Add new").performClick()
        // Linking the existing "Mail" filter names the new rule from it, as in the
        // create-from-filter case.
        compose.onNodeWithContentDescription("Link a feed filter").performClick()
        compose.onNodeWithText("Mail").performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        compose.waitUntil(5_000) { rules().any { it.name == "Mail : Store" } }
        assertEquals(presetId, rules().first { it.name == "Mail : Store" }.filterPresetId)
    }

    @Test
    fun nameClashingWithSystemRuleIsFlaggedAndAutoNameRestores() {
        show()
        compose.onNodeWithContentDescription("Add new").performClick()
        // Lower-case "noti-clean" is still flagged, so the clash check with built-in rules does
        // not depend on case.
        compose.onNode(hasSetTextAction() and hasText("Behavior name")).performTextReplacement("noti-clean")
        compose.onNodeWithText("Name matches a built-in behavior", substring = true).assertExists()
        compose.onNodeWithContentDescription("Restore auto name", substring = true).performClick()
        // Restoring the auto name puts back "Store", the name generated for an unchanged new rule.
        compose.onNode(hasSetTextAction() and hasText("Store")).assertExists()
    }
}
