/*
 * Opens NotiCleanDatabase through getInstance, as the app does, and checks what it finds. A fresh
 * file gets one migration ledger row and the shipped behavior presets, and a deleted system preset
 * returns on the next open. A hand-built version 1 file is migrated with its notification row
 * intact. forgetDatabase runs before and after each test, so every open starts from the file
 * rather than from a cached instance.
 */
package com.prinotra.app.data.notifications.storage

import android.content.Context
import com.prinotra.app.data.notifications.feed.forgetDatabase
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.prinotra.app.data.notifications.presets.ShippedBehaviorPresetCatalog
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The database as the app opens it: a new one is created and seeded, an old one is upgraded. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class NotiCleanDatabaseTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    /** getInstance keeps one instance per process; each test starts from a closed, forgotten one. */
    @Before
    @After
    fun forgetInstance() {
        forgetDatabase()
    }

    /**
     * Reads the version column of app_schema_migrations in ascending order; each row stands for
     * one recorded schema version.
     */
    private fun ledgerVersions(db: NotiCleanDatabase): List<Int> =
        db.openHelper.readableDatabase.query("SELECT version FROM app_schema_migrations ORDER BY version").use { c ->
            generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList()
        }

    @Test
    fun newDatabaseWritesLedgerRowSeedsPresetsAndRestoresSystemPresetsOnOpen() = runBlocking {
        val db = NotiCleanDatabase.getInstance(context)
        val dao = db.notificationDao()

        // A new database records only the current version, 88, not each step it never had to run.
        assertEquals(listOf(88), ledgerVersions(db))
        val rules = dao.listSpecificBehaviorsWithFilters()
        assertEquals(ShippedBehaviorPresetCatalog.ALL.map { it.behaviorId }.toSet(), rules.map { it.behavior.id }.toSet())
        val defaults = ShippedBehaviorPresetCatalog.DEFAULT_PRESETS.map { it.behaviorId }
        // Only the default presets are stored with origin "user", in the catalog's order.
        assertEquals(defaults, rules.filter { it.behavior.origin == "user" }.map { it.behavior.id })
        val external = rules.single { it.behavior.id == ShippedBehaviorPresetCatalog.DEFAULT_EXTERNAL_BEHAVIOR_ID }
        assertEquals("(!) Message • External : Repost • Keep", external.filter.name)
        assertEquals("EXTERNAL", external.filter.extended?.origins)
        val empty = rules.single { it.behavior.id == ShippedBehaviorPresetCatalog.SYSTEM_IGNORE_NO_TITLE_NO_BODY_BEHAVIOR_ID }
        assertEquals("(?=blank)", empty.filter.textFilters.single().title)

        // A system preset that went missing is put back the next time the database opens.
        db.openHelper.writableDatabase.execSQL(
            "DELETE FROM specific_behaviors WHERE id = '${ShippedBehaviorPresetCatalog.SYSTEM_NOTI_CLEAN_BEHAVIOR_ID}'"
        )
        // Forgetting the instance forces the next getInstance to open the file again and run its
        // open callback.
        forgetInstance()
        val reopened = NotiCleanDatabase.getInstance(context).notificationDao().listSystemSpecificBehaviorIds()
        assertTrue(ShippedBehaviorPresetCatalog.SYSTEM_NOTI_CLEAN_BEHAVIOR_ID in reopened)
    }

    @Test
    fun versionOneDatabaseIsUpgradedThroughEveryMigrationKeepingItsData() = runBlocking {
        // Version 1 is the schema MIGRATION_1_2 reads: notifications keyed by `key`, with `group`.
        val file = context.getDatabasePath("noti_clean_db").apply { parentFile?.mkdirs() }
        // Builds the old file by hand with raw SQLite at the path getInstance opens, so the app's
        // open finds version 1 and migrates from there.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL(
                "CREATE TABLE notifications (`key` TEXT NOT NULL PRIMARY KEY, packageName TEXT NOT NULL, " +
                    "title TEXT, text TEXT, postedAt INTEGER NOT NULL, `group` TEXT, deviceId TEXT)"
            )
            old.execSQL(
                "INSERT INTO notifications VALUES ('0|com.chat|7|null|10001', 'com.chat', 'Ann', 'See you at 8', 1700000000000, 'g1', 'device-a')"
            )
            // Setting the version is what marks this file as version 1; without it, SQLite would
            // report version 0.
            old.version = 1
        }

        val db = NotiCleanDatabase.getInstance(context)
        // The single old row is carried over, with `key` now read as notificationKey and `group`
        // as groupKey.
        val stored = db.notificationDao().getAll().single()

        assertEquals("0|com.chat|7|null|10001", stored.notificationKey)
        assertEquals("com.chat", stored.packageName)
        assertEquals("Ann", stored.title)
        assertEquals("See you at 8", stored.text)
        assertEquals("g1", stored.groupKey)
        assertEquals("device-a", stored.deviceId)
        assertEquals(1700000000000, stored.postedAt)
        // An upgraded file records every version from 1 through 88.
        assertEquals((1..88).toList(), ledgerVersions(db))
        // The shipped presets seeded by the migrations and the open callback are all there.
        assertEquals(
            ShippedBehaviorPresetCatalog.ALL.map { it.behaviorId }.toSet(),
            db.notificationDao().listSpecificBehaviorsWithFilters().map { it.behavior.id }.toSet()
        )
    }
}
