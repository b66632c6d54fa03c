/*
 * Checks the configuration backup round trip against the real DAO under Robolectric. The first
 * test writes a preset with one text filter and a behavior that points at it, exports JSON,
 * deletes both, then restores them. Restoring runs in a fixed order: buildRestorePlan parses the
 * JSON, every choice map is derived from that plan by NotiCleanConfigRestoreSupport, and
 * applyRestore takes the same JSON together with those choices. The second test calls
 * forgetDatabase first, then checks that the RENAME conflict policy keeps the edited local preset
 * and adds the backup's copy under a numbered name.
 */
package com.prinotra.app.settings.config

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.prinotra.app.data.notifications.feed.forgetDatabase
import com.prinotra.app.data.notifications.storage.FeedFilterPresetEntity
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.data.notifications.storage.SpecificBehaviorEntity
import com.prinotra.app.data.notifications.storage.TextFilterEntity
import com.prinotra.app.preferences.BehaviorPreferenceProvider
import com.prinotra.app.preferences.DeviceIdProvider
import com.prinotra.app.preferences.LinkingPreferenceProvider
import com.prinotra.app.preferences.RetentionPreferenceProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // until NotiCleanApplication compiles
class NotiCleanConfigServiceTest {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun exportThenRestoreBringsBackDeletedPresetAndBehavior() = runBlocking {
        val dao = NotiCleanDatabase.getInstance(app).notificationDao()
        val service = NotiCleanConfigService(
            dao, RetentionPreferenceProvider(app), BehaviorPreferenceProvider(app), LinkingPreferenceProvider(app), DeviceIdProvider(app),
        )
        // The returned row id is used as filterId for both the text filter and the behavior, so
        // the behavior belongs to this preset and the restore has to rebuild that link.
        val presetId = dao.insertFeedFilterPreset(FeedFilterPresetEntity(name = "Work"))
        dao.replaceTextFiltersForPreset(presetId, listOf(TextFilterEntity(filterId = presetId, orIndex = 0, title = "Boss", text = "")))
        dao.upsertSpecificBehavior(
            SpecificBehaviorEntity(
                id = "b1", orderInList = 0, name = "Mute work", enabled = true, stopOnMatch = true, filterId = presetId,
                handling = "hide", repostPriorityOverride = null, syncDirective = "none", keepUntilManual = false,
            ),
        )
        val json = service.exportConfigJson()
        assertTrue(json.contains("\"schemaVersion\": 4"))

        // Both are deleted before planning, so the plan treats "Work" as new; the behavior is
        // looked up by name and deleted only when found.
        dao.deleteUserFeedFilterPresetCascade("Work")
        dao.getUserSpecificBehaviorIdByName("Mute work")?.let { dao.deleteUserSpecificBehaviorById(it) }
        val plan = service.buildRestorePlan(json)
        assertTrue("Work" in plan.newFilterPresetNames)
        // Every selection uses its initial value from the plan, which is what a restore does when
        // the user changes nothing.
        val choices = NotiCleanConfigRestoreSupport.buildApplyChoices(
            plan = plan,
            preferenceDecisions = NotiCleanConfigRestoreSupport.initialPreferenceDecisions(plan),
            conflictPolicies = NotiCleanConfigRestoreSupport.initialConflictPolicies(plan),
            addPresetSelections = NotiCleanConfigRestoreSupport.initialAddPresetSelections(plan),
            deleteLocalSelections = NotiCleanConfigRestoreSupport.initialDeleteLocalSelections(plan),
            addBehaviorSelections = NotiCleanConfigRestoreSupport.initialAddBehaviorSelections(plan),
            deleteLocalBehaviorSelections = NotiCleanConfigRestoreSupport.initialDeleteLocalBehaviorSelections(plan),
        )
        service.applyRestore(json, choices)

        assertTrue("Work" in dao.listUserFeedFilterPresetNames())
        // single() fails if "Mute work" is missing or present twice; the next line checks that its
        // filter is the restored "Work" preset, not just any preset.
        val restored = dao.listSpecificBehaviorsWithFilters().single { it.behavior.name == "Mute work" }
        assertEquals("Work", restored.filter.name)
        assertEquals("Boss", dao.listFeedFilterPresets().single { it.name == "Work" }.textFilters.single().title)

        // A newer schema and a malformed file are refused with the codec's message and change nothing.
        try {
            // The version is raised to 5, one above the supported 4, so the plan must be refused
            // with the exact message below.
            service.buildRestorePlan(json.replace("\"schemaVersion\": 4", "\"schemaVersion\": 5"))
            fail("schema 5 accepted")
        } catch (e: NotiCleanConfigValidationException) {
            assertEquals("Unsupported config schema version 5. App supports up to 4.", e.message)
        }
        try {
            // Unparseable input may surface as any Exception type here; the test only requires a
            // non-blank message.
            service.buildRestorePlan("{ not json")
            fail("malformed file accepted")
        } catch (e: Exception) {
            assertTrue(!e.message.isNullOrBlank())
        }
        // Both refused plans left the restored "Work" preset in place.
        assertTrue("Work" in dao.listUserFeedFilterPresetNames())
    }

    @Test
    fun restoreUnderRenameKeepsTheLocalPresetBesideTheBackupCopy() = runBlocking {
        // Runs before getInstance, unlike in the first test.
        forgetDatabase()
        val dao = NotiCleanDatabase.getInstance(app).notificationDao()
        val service = NotiCleanConfigService(
            dao, RetentionPreferenceProvider(app), BehaviorPreferenceProvider(app), LinkingPreferenceProvider(app), DeviceIdProvider(app),
        )
        val presetId = dao.insertFeedFilterPreset(FeedFilterPresetEntity(name = "Home"))
        dao.replaceTextFiltersForPreset(presetId, listOf(TextFilterEntity(filterId = presetId, orIndex = 0, title = "Boss", text = "")))
        val json = service.exportConfigJson()
        // Changes the local text filter after the export, so "Home" differs between backup
        // ("Boss") and device ("Client") and the plan reports a conflict.
        dao.replaceTextFiltersForPreset(presetId, listOf(TextFilterEntity(filterId = presetId, orIndex = 0, title = "Client", text = "")))

        val plan = service.buildRestorePlan(json)
        val choices = NotiCleanConfigRestoreSupport.buildApplyChoices(
            plan = plan,
            preferenceDecisions = NotiCleanConfigRestoreSupport.initialPreferenceDecisions(plan),
            conflictPolicies = NotiCleanConfigRestoreSupport.applyBulkConflictPolicy(
                plan, NotiCleanConfigRestoreSupport.initialConflictPolicies(plan), NotiCleanConfigConflictPolicy.RENAME,
            ),
            addPresetSelections = NotiCleanConfigRestoreSupport.initialAddPresetSelections(plan),
            deleteLocalSelections = NotiCleanConfigRestoreSupport.initialDeleteLocalSelections(plan),
            addBehaviorSelections = NotiCleanConfigRestoreSupport.initialAddBehaviorSelections(plan),
            deleteLocalBehaviorSelections = NotiCleanConfigRestoreSupport.initialDeleteLocalBehaviorSelections(plan),
        )
        service.applyRestore(json, choices)

        val presets = dao.listFeedFilterPresets()
        // After RENAME the local "Home" keeps "Client", and the backup's version is stored as
        // "Home (2)" with "Boss".
        assertEquals("Client", presets.single { it.name == "Home" }.textFilters.single().title)
        assertEquals("Boss", presets.single { it.name == "Home (2)" }.textFilters.single().title)
    }
}
