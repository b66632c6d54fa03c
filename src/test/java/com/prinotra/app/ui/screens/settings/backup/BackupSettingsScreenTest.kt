/*
 * Hosts BackupSettingsScreen directly in a plain ComponentActivity on the app's database. It then
 * runs one export, a share, a reviewed restore and a refused restore. The exported bytes are fed
 * back as the restore file. Changes made locally in between show up as one new preset, one
 * conflict and a changed retention value, and the test checks how each is resolved.
 */
package com.prinotra.app.ui.screens.settings.backup

import android.app.Activity
import com.prinotra.app.data.notifications.feed.forgetDatabase
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.prinotra.app.data.notifications.storage.FeedFilterPresetEntity
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.data.notifications.storage.TextFilterEntity
import com.prinotra.app.preferences.RetentionPreferenceProvider
import com.prinotra.app.settings.config.NotiCleanConfigConstants
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/**
 * The Backup overlay against a real database; the system's document pickers are answered through
 * the activity's results, the picked files are in-memory streams.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackupSettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Built outside ActivityScenario, once for each test instance. The screen is set into it with
     * setContent.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * Lazy, so the database opens on first use, against this activity.
     */
    private val dao by lazy { NotiCleanDatabase.getInstance(activity).notificationDao() }

    @After
    fun closeDatabase() {
        // The screen is emptied and the composition settled before forgetDatabase runs, so nothing
        // on screen is still using the database then.
        activity.setContent {}
        compose.waitForIdle()
        forgetDatabase()
    }

    /**
     * Scrolls first because the overlay is taller than the test window, then waits for the click's
     * effects.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick().also { compose.waitForIdle() }

    /**
     * Exact text match unless substring is set.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun pickFile(uri: Uri) {
        // Consumes the last launched for-result intent. A click that opened a picker must come
        // just before this.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // Answers the picker with RESULT_OK and the URI as data, as a user's pick would.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun setWorkTitle(title: String) = runBlocking {
        // Expects a user preset named "Work" to exist; !! throws otherwise.
        val id = dao.getUserFeedFilterPresetIdByName("Work")!!
        // Replaces Work's text filters with one title clause in OR block 0.
        dao.replaceTextFiltersForPreset(id, listOf(TextFilterEntity(filterId = id, orIndex = 0, title = title, text = "")))
    }

    /**
     * single requires Work to have exactly one text filter.
     */
    private fun workTitle() = runBlocking { dao.listFeedFilterPresets().single { it.name == "Work" }.textFilters.single().title }

    @Test
    fun exportedFileIsReviewedAndRestoredAndABrokenFileChangesNothing() {
        runBlocking {
            dao.insertFeedFilterPreset(FeedFilterPresetEntity(name = "Home"))
            dao.insertFeedFilterPreset(FeedFilterPresetEntity(name = "Work"))
        }
        setWorkTitle("Boss")
        val retention = RetentionPreferenceProvider(activity)
        // The value at export time, compared after the restore.
        val exportedDays = retention.getRetentionDays()
        activity.setContent { BackupSettingsScreen(context = activity, onNavigateBack = {}) }
        compose.waitForIdle()

        // Export to a file the user picks, under the app's file name and type.
        val saved = ByteArrayOutputStream()
        val file = Uri.parse("content://picker/noti-clean-config.noti")
        // Whatever the screen writes to this URI lands in saved.
        shadowOf(activity.contentResolver).registerOutputStream(file, saved)
        click("Export to file")
        // Peeks rather than consumes, so pickFile can still take the same request.
        val create = shadowOf(activity).peekNextStartedActivityForResult().intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        assertEquals(NotiCleanConfigConstants.MIME_TYPE, create.type)
        assertEquals(NotiCleanConfigConstants.FILE_NAME, create.getStringExtra(Intent.EXTRA_TITLE))
        pickFile(file)
        waitFor("Backup saved.")

        // Share: the file goes out through the app's FileProvider (the picker above is no longer the next activity).
        shadowOf(activity).clearNextStartedActivities()
        click("Share backup")
        compose.waitUntil(10_000) { shadowOf(activity).peekNextStartedActivity() != null }
        // The started intent is a chooser; the send intent is inside its EXTRA_INTENT.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("com.prinotra.app.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)

        // Since the export: Home was deleted, Work's title and the retention changed.
        runBlocking { dao.deleteUserFeedFilterPresetCascade("Home") }
        setWorkTitle("Chef")
        // One day more than exported, so the restore sees a difference.
        retention.setRetentionDays(exportedDays + 1)

        val backup = Uri.parse("content://picker/backup.noti")
        // The restore reads exactly the bytes the export wrote.
        shadowOf(activity.contentResolver).registerInputStream(backup, ByteArrayInputStream(saved.toByteArray()))
        click("Restore from file")
        pickFile(backup)
        // Home, deleted locally, is the one preset the backup adds back.
        waitFor("New filter presets (1)")
        click("New filter presets (1)")
        click("Deselect all")
        // After deselecting and selecting again, all new presets are chosen once more.
        click("Select all")
        click("Home")
        // Tapping Home shows its JSON, which must contain its name.
        waitFor("\"name\": \"Home\"", substring = true)
        compose.onNodeWithText("Close").performClick()
        // Work differs from the backup: the bulk policy Skip keeps the local Work.
        click("Conflicts (1)")
        // The first "Skip" node is the bulk policy; "[Skip]" then marks it as chosen.
        compose.onAllNodesWithText("Skip")[0].performScrollTo().performClick()
        compose.onNodeWithText("[Skip]").assertExists()
        click("Apply restore")
        waitFor("Backup restored.")

        assertTrue("Home" in runBlocking { dao.listUserFeedFilterPresetNames() })
        // Skip kept the local title rather than the backup's "Boss".
        assertEquals("Chef", workTitle())
        // The changed retention was offered with "apply the backup's value" as its default.
        assertEquals(exportedDays, retention.getRetentionDays())

        // A file of a newer schema is refused with the codec's message, and nothing is changed.
        val broken = Uri.parse("content://picker/broken.noti")
        // The exported text must contain this exact spacing. If it did not, the file would stay
        // unchanged and the restore would not be refused.
        val newer = saved.toString(Charsets.UTF_8.name()).replace("\"schemaVersion\": 4", "\"schemaVersion\": 5")
        shadowOf(activity.contentResolver).registerInputStream(broken, ByteArrayInputStream(newer.toByteArray()))
        // Set before the attempt, so an unchanged title afterwards shows nothing was written.
        setWorkTitle("Chief")
        click("Restore from file")
        pickFile(broken)
        waitFor("Unsupported config schema version 5. App supports up to 4.")
        // A refused file offers no restore to apply.
        compose.onNodeWithText("Apply restore").assertDoesNotExist()
        assertEquals("Chief", workTitle())
    }
}
