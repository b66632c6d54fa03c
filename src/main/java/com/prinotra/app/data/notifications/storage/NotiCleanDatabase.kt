/*
 * Defines the Room database for notifications, envelopes, chunked resources, filter presets,
 * behaviors, GUI translations and pins, and keeps one shared instance of it. getInstance stores
 * the application context, reads the local device id, and builds the database with a migration for
 * every step from version 1 to 88. It also adds a callback that seeds fresh installs and rechecks
 * shipped presets on each open. Steps up to 42→43 run inline SQL and private backfill helpers.
 * Later steps load SQL assets through applySqlMigrationAsset, which needs the APP_CONTEXT set by
 * getInstance. The preset helpers do nothing until getInstance has run.
 */
package com.prinotra.app.data.notifications.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.prinotra.app.data.language.storage.GuiElementDao
import com.prinotra.app.data.language.storage.GuiElementEntity
import com.prinotra.app.data.language.storage.GuiLangDao
import com.prinotra.app.data.language.storage.GuiLangEntity
import com.prinotra.app.data.language.storage.GuiTranslationDao
import com.prinotra.app.data.language.storage.GuiTranslationEntity
import com.prinotra.app.data.notifications.presets.DefaultPresetRestoreChoice
import com.prinotra.app.data.notifications.presets.ShippedPresetSeeder
import com.prinotra.app.preferences.DeviceIdProvider
import java.security.MessageDigest

/**
 * Room compares this value with the version stored in the database file and runs the registered
 * migrations to reach it. DB_INIT_CALLBACK writes the literal 88 into the ledger for fresh
 * installs instead of reading this constant, so the two must be raised together with each new
 * migration.
 */
private const val NOTI_CLEAN_DB_VERSION: Int = 88

/**
 * Room creates tables for these entities on a fresh install. After migrating, it checks that each
 * entity's table matches what the migrations produced. app_schema_migrations is not an entity; it
 * is handled only through raw SQL in this file.
 */
@Database(
    entities = [
        NotificationEntity::class,
        OutboundEnvelopeEntity::class,
        InboundEnvelopeEntity::class,
        ResourceEntity::class,
        FeedFilterPresetEntity::class,
        TextFilterEntity::class,
        ExtendedFilterEntity::class,
        StateFilterEntity::class,
        SpecificBehaviorEntity::class,
        GuiElementEntity::class,
        GuiLangEntity::class,
        GuiTranslationEntity::class,
        PinnedStreamEntity::class,
    ],
    version = NOTI_CLEAN_DB_VERSION,
)
/**
 * These converters apply to the whole database, so every entity and DAO listed here can use them.
 */
@TypeConverters(NotificationTypeConverters::class)
abstract class NotiCleanDatabase : RoomDatabase() {
    /**
     * Room generates the implementations of these abstract DAO getters.
     */
    abstract fun guiElementDao(): GuiElementDao

    abstract fun guiLangDao(): GuiLangDao

    abstract fun guiTranslationDao(): GuiTranslationDao

    abstract fun notificationDao(): NotificationDao

    companion object {
        @Volatile private var INSTANCE: NotiCleanDatabase? = null
        /**
         * getInstance sets this before the database is built. applySqlMigrationAsset reads it
         * later, when Room first opens the file and runs migrations, and needs it to reach the SQL
         * assets.
         */
        @Volatile private var APP_CONTEXT: Context? = null

        /**
         * Room calls onCreate only when it creates a new database file, in which case no
         * migrations run. It calls onOpen each time the database opens, after creation or
         * migration has finished.
         */
        private val DB_INIT_CALLBACK = object : RoomDatabase.Callback() {
            // Room has already created every entity table when this runs. The ledger table is
            // created here because it is not an entity.
            override fun onCreate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS app_schema_migrations (
                        version INTEGER NOT NULL PRIMARY KEY,
                        name TEXT NOT NULL,
                        checksum TEXT NOT NULL,
                        applied_at_ms INTEGER NOT NULL,
                        success INTEGER NOT NULL
                    )
                    """.trimIndent()
                )

                // A fresh install records only version 88 in the ledger, not the earlier steps one
                // by one. applied_at_ms is whole seconds times 1000, so 1700000000 seconds becomes
                // 1700000000000. INSERT OR IGNORE leaves an existing row for version 88 untouched.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO app_schema_migrations(version, name, checksum, applied_at_ms, success)
                    VALUES (
                        88,
                        'V88__fresh_install.sql',
                        'fresh-install-v1',
                        CAST(strftime('%s','now') AS INTEGER) * 1000,
                        1
                    )
                    """.trimIndent()
                )
                // Shipped presets are seeded last, after the ledger exists, working directly on
                // the raw database handed to the callback.
                ShippedPresetSeeder.seedAllIfMissing(db)
            }

            // Runs on every open, including right after onCreate or a migration. Presence is
            // ensured first and the order is adjusted second.
            override fun onOpen(db: SupportSQLiteDatabase) {
                // Make sure the system presets exist.
                ShippedPresetSeeder.ensureSystemPresetsPresent(db)
                // Move shipped defaults to the top if needed.
                ShippedPresetSeeder.ensureDefaultPresetsFirstIfNeeded(db)
            }
        }

        /**
         * Rebuilds notifications by create, copy, drop and rename. The copy also renames the group
         * column to groupKey and sets updatedAt to postedAt. INSERT OR REPLACE means that if two
         * old rows share a key, the one copied later wins. Indexes are recreated after the rename
         * because dropping the old table dropped its indexes.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 1) Create a new table with the desired schema
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS notifications_new (
                        `key` TEXT NOT NULL,
                        packageName TEXT NOT NULL,
                        title TEXT,
                        text TEXT,
                        postedAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        groupKey TEXT,
                        actions TEXT,
                        deviceId TEXT,
                        isRemoved INTEGER NOT NULL DEFAULT 0,
                        removedAt INTEGER,
                        PRIMARY KEY(`key`)
                    )
                    """.trimIndent()
                )

                // 2) Copy data from legacy columns: group -> groupKey, set updatedAt = postedAt, actions = NULL,
                //    deviceId kept, isRemoved = 0, removedAt = NULL
                db.execSQL(
                    """
                    INSERT OR REPLACE INTO notifications_new (
                        `key`, packageName, title, text, postedAt, updatedAt, groupKey, actions, deviceId, isRemoved, removedAt
                    )
                    SELECT `key`, packageName, title, text, postedAt, postedAt, `group`, NULL, deviceId, 0, NULL
                    FROM notifications
                    """.trimIndent()
                )

                // 3) Drop old table and rename new one
                db.execSQL("DROP TABLE notifications")
                db.execSQL("ALTER TABLE notifications_new RENAME TO notifications")

                // 4) Recreate indices expected by Room
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_packageName ON notifications(packageName)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_postedAt ON notifications(postedAt)")
                // isRemoved gets its own index here; the index disappears again when migration
                // 15→16 rebuilds the table without that column.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_isRemoved ON notifications(isRemoved)")
            }
        }

        // Migration from version 2 to 3: add notificationKey column while transitioning away from notification.key
        val MIGRATION_2_3 = object : Migration(2, 3) {
            // Moves from a text primary key to an autoincrement id. id is not in the column list,
            // so SQLite assigns new ids, and the old key value becomes notificationKey, which is
            // no longer unique. COALESCE turns a NULL actions value into an empty string so it
            // satisfies the new NOT NULL constraint.
            override fun migrate(db: SupportSQLiteDatabase) {
                // Create new table with an autoincrement id and a notificationKey column
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS notifications_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        notificationKey TEXT NOT NULL,
                        packageName TEXT NOT NULL,
                        title TEXT,
                        text TEXT,
                        postedAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        groupKey TEXT,
                        actions TEXT NOT NULL,
                        deviceId TEXT,
                        isRemoved INTEGER NOT NULL,
                        removedAt INTEGER
                    )
                    """.trimIndent()
                )

                // Copy data from legacy table: from key -> notificationKey
                db.execSQL(
                    """
                    INSERT INTO notifications_new (
                        notificationKey, packageName, title, text, postedAt, updatedAt,
                        groupKey, actions, deviceId, isRemoved, removedAt
                    )
                    SELECT `key`, packageName, title, text, postedAt, updatedAt,
                           groupKey, COALESCE(actions, ''), deviceId, isRemoved, removedAt
                    FROM notifications
                    """.trimIndent()
                )

                // Replace old table
                db.execSQL("DROP TABLE notifications")
                db.execSQL("ALTER TABLE notifications_new RENAME TO notifications")

                // Recreate indices expected by Room
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_notificationKey ON notifications(notificationKey)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_packageName ON notifications(packageName)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_postedAt ON notifications(postedAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_isRemoved ON notifications(isRemoved)")
            }
        }

        /**
         * Each ADD COLUMN leaves existing rows with NULL in the new nullable columns.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE notifications ADD COLUMN appIcon BLOB")
                db.execSQL("ALTER TABLE notifications ADD COLUMN notificationColor INTEGER")
                db.execSQL("ALTER TABLE notifications ADD COLUMN largeIcon BLOB")
                db.execSQL("ALTER TABLE notifications ADD COLUMN notificationStyle TEXT")
                // SQLite only lets a NOT NULL column be added with a non-null default, so every
                // existing row gets links = ''.
                db.execSQL("ALTER TABLE notifications ADD COLUMN links TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Creates the three GUI language tables. Elements are keyed by key, installed languages by
         * code, and translations by element and language, with cascading foreign keys to both
         * parents.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS gui_elements (
                        `key` TEXT NOT NULL,
                        contextDescription TEXT NOT NULL,
                        englishText TEXT NOT NULL,
                        PRIMARY KEY(`key`)
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS installed_languages (
                        code TEXT NOT NULL,
                        displayName TEXT NOT NULL,
                        nativeName TEXT NOT NULL,
                        isBase INTEGER NOT NULL,
                        installedAt INTEGER NOT NULL,
                        PRIMARY KEY(code)
                    )
                    """.trimIndent()
                )
                // Seeds English as the base language. The time is whole seconds times 1000, and OR
                // IGNORE keeps an English row that already exists.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO installed_languages (code, displayName, nativeName, isBase, installedAt)
                    VALUES ('en', 'English', 'English', 1, CAST(strftime('%s','now') AS INTEGER) * 1000)
                    """.trimIndent()
                )
                // When foreign keys are enforced, deleting an element or a language deletes its
                // translations through ON DELETE CASCADE. The two indexes below cover the child
                // columns of those foreign keys.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS gui_translations (
                        elementKey TEXT NOT NULL,
                        languageCode TEXT NOT NULL,
                        text TEXT,
                        sourceType TEXT NOT NULL,
                        translationState TEXT NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(elementKey, languageCode),
                        FOREIGN KEY(elementKey) REFERENCES gui_elements(`key`) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(languageCode) REFERENCES installed_languages(code) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_gui_translations_elementKey ON gui_translations(elementKey)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_gui_translations_languageCode ON gui_translations(languageCode)")
            }
        }

        /**
         * Renames the camelCase columns of all three GUI tables to snake_case. Each table is
         * rebuilt under a _new name, its rows are copied, the originals are dropped and the new
         * tables are renamed.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("PRAGMA foreign_keys=OFF")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS gui_elements_new (
                        `key` TEXT NOT NULL,
                        context_description TEXT NOT NULL,
                        english_text TEXT NOT NULL,
                        PRIMARY KEY(`key`)
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    INSERT OR REPLACE INTO gui_elements_new (`key`, context_description, english_text)
                    SELECT `key`, contextDescription, englishText
                    FROM gui_elements
                    """.trimIndent()
                )

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS installed_languages_new (
                        code TEXT NOT NULL,
                        display_name TEXT NOT NULL,
                        native_name TEXT NOT NULL,
                        is_base INTEGER NOT NULL,
                        installed_at INTEGER NOT NULL,
                        PRIMARY KEY(code)
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    INSERT OR REPLACE INTO installed_languages_new (code, display_name, native_name, is_base, installed_at)
                    SELECT code, displayName, nativeName, isBase, installedAt
                    FROM installed_languages
                    """.trimIndent()
                )
                // Runs after the copy, so English is added only when the old table had no 'en'
                // row.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO installed_languages_new (code, display_name, native_name, is_base, installed_at)
                    VALUES ('en', 'English', 'English', 1, CAST(strftime('%s','now') AS INTEGER) * 1000)
                    """.trimIndent()
                )

                // The foreign keys name gui_elements and installed_languages, not the _new tables.
                // They resolve to the rebuilt tables once the renames below complete.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS gui_translations_new (
                        element_key TEXT NOT NULL,
                        language_code TEXT NOT NULL,
                        text TEXT,
                        source_type TEXT NOT NULL,
                        translation_state TEXT NOT NULL,
                        updated_at INTEGER NOT NULL,
                        PRIMARY KEY(element_key, language_code),
                        FOREIGN KEY(element_key) REFERENCES gui_elements(`key`) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(language_code) REFERENCES installed_languages(code) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    INSERT OR REPLACE INTO gui_translations_new (
                        element_key,
                        language_code,
                        text,
                        source_type,
                        translation_state,
                        updated_at
                    )
                    SELECT
                        elementKey,
                        languageCode,
                        text,
                        sourceType,
                        translationState,
                        updatedAt
                    FROM gui_translations
                    """.trimIndent()
                )

                // Translations are dropped first because they are the child table of the other
                // two.
                db.execSQL("DROP TABLE gui_translations")
                db.execSQL("DROP TABLE gui_elements")
                db.execSQL("DROP TABLE installed_languages")

                // The _new tables are renamed only after all three drops, so each rename targets a
                // name that is already free.
                db.execSQL("ALTER TABLE gui_elements_new RENAME TO gui_elements")
                db.execSQL("ALTER TABLE installed_languages_new RENAME TO installed_languages")
                db.execSQL("ALTER TABLE gui_translations_new RENAME TO gui_translations")
                // Index names switch to snake_case as well; the camelCase indexes went away with
                // the dropped table.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_gui_translations_element_key ON gui_translations(element_key)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_gui_translations_language_code ON gui_translations(language_code)")

                db.execSQL("PRAGMA foreign_keys=ON")
            }
        }

        /**
         * Every existing element starts as 'seed' through the column default. The update below
         * then promotes elements that have a manual translation.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    ALTER TABLE gui_elements
                    ADD COLUMN source_type TEXT NOT NULL DEFAULT 'seed'
                    """.trimIndent()
                )

                // Mark any element that currently has a manual translation as manual source.
                db.execSQL(
                    """
                    UPDATE gui_elements
                    SET source_type = 'manual'
                    WHERE EXISTS (
                        SELECT 1
                        FROM gui_translations t
                        WHERE t.element_key = gui_elements.`key`
                          AND t.source_type = 'manual'
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Existing rows get an empty seed_context_description from the default.
         */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    ALTER TABLE gui_elements
                    ADD COLUMN seed_context_description TEXT NOT NULL DEFAULT ''
                    """.trimIndent()
                )
            }
        }

        /**
         * Existing languages get source_dictionary_version 0 from the default.
         */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    ALTER TABLE installed_languages
                    ADD COLUMN source_dictionary_version INTEGER NOT NULL DEFAULT 0
                    """.trimIndent()
                )
            }
        }

        /**
         * Adds android_resource_id and fills it for three fixed keys only; every other element
         * keeps NULL.
         */
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    ALTER TABLE gui_elements
                    ADD COLUMN android_resource_id TEXT
                    """.trimIndent()
                )

                // Only system common dialog labels are override-eligible in this schema step.
                db.execSQL(
                    """
                    UPDATE gui_elements
                    SET source_type = 'seed',
                        android_resource_id = 'ok'
                    WHERE `key` = 'settings.language.common.ok_action'
                    """.trimIndent()
                )
                // Two different keys map to the same 'cancel' resource id.
                db.execSQL(
                    """
                    UPDATE gui_elements
                    SET source_type = 'seed',
                        android_resource_id = 'cancel'
                    WHERE `key` IN (
                        'settings.language.common.cancel_action',
                        'settings.retention.change.cancel_action'
                    )
                    """.trimIndent()
                )

                // Only translations marked 'machine' for those three keys are re-marked 'seed';
                // manual translations keep their source.
                db.execSQL(
                    """
                    UPDATE gui_translations
                                        SET source_type = 'seed'
                    WHERE source_type = 'machine'
                      AND element_key IN (
                        'settings.language.common.ok_action',
                        'settings.language.common.cancel_action',
                        'settings.retention.change.cancel_action'
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Adds seed_android_resource_id as a snapshot of android_resource_id. After this step the
         * two columns hold equal values wherever android_resource_id is set.
         */
        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    ALTER TABLE gui_elements
                    ADD COLUMN seed_android_resource_id TEXT
                    """.trimIndent()
                )

                // Copy the current android resource ids into the seed snapshot column.
                db.execSQL(
                    """
                    UPDATE gui_elements
                    SET seed_android_resource_id = android_resource_id
                    WHERE android_resource_id IS NOT NULL
                    """.trimIndent()
                )
            }
        }

        /**
         * Rebuilds gui_elements only to change the column order. The copy names every column on
         * both sides, so each value lands in the right column whatever its position.
         */
        val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("PRAGMA foreign_keys=OFF")

                // Recreate gui_elements with reordered columns while preserving data.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS gui_elements_new (
                        `key` TEXT NOT NULL,
                        context_description TEXT NOT NULL,
                        android_resource_id TEXT,
                        seed_android_resource_id TEXT,
                        english_text TEXT NOT NULL,
                        source_type TEXT NOT NULL,
                        seed_context_description TEXT NOT NULL,
                        PRIMARY KEY(`key`)
                    )
                    """.trimIndent()
                )

                db.execSQL(
                    """
                    INSERT OR REPLACE INTO gui_elements_new (
                        `key`,
                        context_description,
                        android_resource_id,
                        seed_android_resource_id,
                        english_text,
                        source_type,
                        seed_context_description
                    )
                    SELECT
                        `key`,
                        context_description,
                        android_resource_id,
                        seed_android_resource_id,
                        english_text,
                        source_type,
                        seed_context_description
                    FROM gui_elements
                    """.trimIndent()
                )

                db.execSQL("DROP TABLE gui_elements")
                db.execSQL("ALTER TABLE gui_elements_new RENAME TO gui_elements")

                db.execSQL("PRAGMA foreign_keys=ON")
            }
        }

        /**
         * After this step, source_type in both tables is either 'manual' or 'seed'. Both columns
         * are NOT NULL, so every row is either left as 'manual' or set to 'seed'.
         */
        val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Normalize every non-manual source marker to 'seed'.
                db.execSQL(
                    """
                    UPDATE gui_elements
                    SET source_type = 'seed'
                    WHERE source_type != 'manual'
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    UPDATE gui_translations
                    SET source_type = 'seed'
                    WHERE source_type != 'manual'
                    """.trimIndent()
                )
            }
        }

        /**
         * Adds outbound delivery columns directly to notifications. nextRetryAt is added NOT NULL
         * DEFAULT 0, so every existing row starts with a retry time of 0 until migration 14→15
         * turns 0 into NULL.
         */
        val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE notifications ADD COLUMN networkId TEXT")
                db.execSQL("ALTER TABLE notifications ADD COLUMN envelopeId TEXT")
                db.execSQL("ALTER TABLE notifications ADD COLUMN outboundState TEXT")
                db.execSQL("ALTER TABLE notifications ADD COLUMN attemptCount INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE notifications ADD COLUMN nextRetryAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE notifications ADD COLUMN inFlightUntil INTEGER")
                db.execSQL("ALTER TABLE notifications ADD COLUMN error TEXT")

                // Column order matters for how SQLite uses this index: a query can use it for
                // networkId alone, for networkId with outboundState, or for all three columns.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_notifications_networkId_outboundState_nextRetryAt " +
                        "ON notifications(networkId, outboundState, nextRetryAt)"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_inFlightUntil ON notifications(inFlightUntil)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_envelopeId ON notifications(envelopeId)")
            }
        }

        /**
         * Rebuilds the table only to make nextRetryAt nullable, since SQLite's ALTER TABLE cannot
         * remove a NOT NULL constraint.
         */
        val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS notifications_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        notificationKey TEXT NOT NULL,
                        packageName TEXT NOT NULL,
                        title TEXT,
                        text TEXT,
                        postedAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        groupKey TEXT,
                        actions TEXT NOT NULL,
                        appIcon BLOB,
                        notificationColor INTEGER,
                        largeIcon BLOB,
                        notificationStyle TEXT,
                        links TEXT NOT NULL,
                        deviceId TEXT,
                        isRemoved INTEGER NOT NULL,
                        removedAt INTEGER,
                        networkId TEXT,
                        envelopeId TEXT,
                        outboundState TEXT,
                        attemptCount INTEGER NOT NULL,
                        nextRetryAt INTEGER,
                        inFlightUntil INTEGER,
                        error TEXT
                    )
                    """.trimIndent()
                )

                // ids are copied so rows keep their identity. The CASE maps the old default of 0
                // to NULL: nextRetryAt 0 becomes NULL, and 1500 stays 1500.
                db.execSQL(
                    """
                    INSERT INTO notifications_new (
                        id, notificationKey, packageName, title, text, postedAt, updatedAt, groupKey,
                        actions, appIcon, notificationColor, largeIcon, notificationStyle, links,
                        deviceId, isRemoved, removedAt, networkId, envelopeId, outboundState,
                        attemptCount, nextRetryAt, inFlightUntil, error
                    )
                    SELECT
                        id, notificationKey, packageName, title, text, postedAt, updatedAt, groupKey,
                        actions, appIcon, notificationColor, largeIcon, notificationStyle, links,
                        deviceId, isRemoved, removedAt, networkId, envelopeId, outboundState,
                        attemptCount,
                        CASE WHEN nextRetryAt = 0 THEN NULL ELSE nextRetryAt END,
                        inFlightUntil,
                        error
                    FROM notifications
                    """.trimIndent()
                )

                db.execSQL("DROP TABLE notifications")
                db.execSQL("ALTER TABLE notifications_new RENAME TO notifications")

                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_notificationKey ON notifications(notificationKey)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_packageName ON notifications(packageName)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_postedAt ON notifications(postedAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_isRemoved ON notifications(isRemoved)")
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_notifications_networkId_outboundState_nextRetryAt " +
                        "ON notifications(networkId, outboundState, nextRetryAt)"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_inFlightUntil ON notifications(inFlightUntil)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_envelopeId ON notifications(envelopeId)")
            }
        }

        /**
         * Drops isRemoved by folding it into removedAt, so that a non-NULL removedAt alone marks a
         * removed row.
         */
        val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS notifications_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        notificationKey TEXT NOT NULL,
                        packageName TEXT NOT NULL,
                        title TEXT,
                        text TEXT,
                        postedAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        groupKey TEXT,
                        actions TEXT NOT NULL,
                        appIcon BLOB,
                        notificationColor INTEGER,
                        largeIcon BLOB,
                        notificationStyle TEXT,
                        links TEXT NOT NULL,
                        deviceId TEXT,
                        removedAt INTEGER,
                        networkId TEXT,
                        envelopeId TEXT,
                        outboundState TEXT,
                        attemptCount INTEGER NOT NULL,
                        nextRetryAt INTEGER,
                        inFlightUntil INTEGER,
                        error TEXT
                    )
                    """.trimIndent()
                )

                // A row with isRemoved = 1, removedAt NULL and updatedAt 5000 gets removedAt 5000.
                // A row with isRemoved = 0 keeps whatever removedAt it had, including NULL.
                db.execSQL(
                    """
                    INSERT INTO notifications_new (
                        id, notificationKey, packageName, title, text, postedAt, updatedAt, groupKey,
                        actions, appIcon, notificationColor, largeIcon, notificationStyle, links,
                        deviceId, removedAt, networkId, envelopeId, outboundState,
                        attemptCount, nextRetryAt, inFlightUntil, error
                    )
                    SELECT
                        id, notificationKey, packageName, title, text, postedAt, updatedAt, groupKey,
                        actions, appIcon, notificationColor, largeIcon, notificationStyle, links,
                        deviceId,
                        CASE WHEN isRemoved = 1 AND removedAt IS NULL THEN updatedAt ELSE removedAt END,
                        networkId, envelopeId, outboundState,
                        attemptCount, nextRetryAt, inFlightUntil, error
                    FROM notifications
                    """.trimIndent()
                )

                db.execSQL("DROP TABLE notifications")
                db.execSQL("ALTER TABLE notifications_new RENAME TO notifications")

                // No isRemoved index is recreated because the column is gone.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_notificationKey ON notifications(notificationKey)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_packageName ON notifications(packageName)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_postedAt ON notifications(postedAt)")
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_notifications_networkId_outboundState_nextRetryAt " +
                        "ON notifications(networkId, outboundState, nextRetryAt)"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_inFlightUntil ON notifications(inFlightUntil)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_envelopeId ON notifications(envelopeId)")
            }
        }

        /**
         * Creates a table keyed by (networkId, envelopeId), so each envelope id can be recorded
         * once per network. Migration 23→24 drops it again.
         */
        val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS processed_envelopes (
                        networkId TEXT NOT NULL,
                        envelopeId TEXT NOT NULL,
                        receivedAt INTEGER NOT NULL,
                        PRIMARY KEY(networkId, envelopeId)
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Both columns are nullable, so existing rows get NULL.
         */
        val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE notifications ADD COLUMN outboundLastFallbackTier INTEGER")
                db.execSQL("ALTER TABLE notifications ADD COLUMN outboundedAt INTEGER")
            }
        }

        /**
         * Rebuilds notifications to replace outboundedAt with lastAttemptAt. The SELECT feeds
         * outboundedAt into the lastAttemptAt slot, so the value is kept under the new name.
         */
        val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS notifications_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        notificationKey TEXT NOT NULL,
                        packageName TEXT NOT NULL,
                        title TEXT,
                        text TEXT,
                        postedAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        groupKey TEXT,
                        actions TEXT NOT NULL,
                        appIcon BLOB,
                        notificationColor INTEGER,
                        largeIcon BLOB,
                        notificationStyle TEXT,
                        links TEXT NOT NULL,
                        deviceId TEXT,
                        removedAt INTEGER,
                        networkId TEXT,
                        envelopeId TEXT,
                        outboundState TEXT,
                        attemptCount INTEGER NOT NULL,
                        nextRetryAt INTEGER,
                        inFlightUntil INTEGER,
                        error TEXT,
                        outboundLastFallbackTier INTEGER,
                        lastAttemptAt INTEGER
                    )
                    """.trimIndent()
                )

                db.execSQL(
                    """
                    INSERT INTO notifications_new (
                        id, notificationKey, packageName, title, text, postedAt, updatedAt, groupKey,
                        actions, appIcon, notificationColor, largeIcon, notificationStyle, links,
                        deviceId, removedAt, networkId, envelopeId, outboundState,
                        attemptCount, nextRetryAt, inFlightUntil, error, outboundLastFallbackTier, lastAttemptAt
                    )
                    SELECT
                        id, notificationKey, packageName, title, text, postedAt, updatedAt, groupKey,
                        actions, appIcon, notificationColor, largeIcon, notificationStyle, links,
                        deviceId, removedAt, networkId, envelopeId, outboundState,
                        attemptCount, nextRetryAt, inFlightUntil, error, outboundLastFallbackTier, outboundedAt
                    FROM notifications
                    """.trimIndent()
                )

                db.execSQL("DROP TABLE notifications")
                db.execSQL("ALTER TABLE notifications_new RENAME TO notifications")

                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_notificationKey ON notifications(notificationKey)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_packageName ON notifications(packageName)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_postedAt ON notifications(postedAt)")
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_notifications_networkId_outboundState_nextRetryAt " +
                        "ON notifications(networkId, outboundState, nextRetryAt)"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_inFlightUntil ON notifications(inFlightUntil)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_envelopeId ON notifications(envelopeId)")
            }
        }

        /**
         * Renames updatedAt to capturedAt the same way: the SELECT reads updatedAt into the
         * capturedAt position and copies every other column by name.
         */
        val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS notifications_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        notificationKey TEXT NOT NULL,
                        packageName TEXT NOT NULL,
                        title TEXT,
                        text TEXT,
                        postedAt INTEGER NOT NULL,
                        capturedAt INTEGER NOT NULL,
                        groupKey TEXT,
                        actions TEXT NOT NULL,
                        appIcon BLOB,
                        notificationColor INTEGER,
                        largeIcon BLOB,
                        notificationStyle TEXT,
                        links TEXT NOT NULL,
                        deviceId TEXT,
                        removedAt INTEGER,
                        networkId TEXT,
                        envelopeId TEXT,
                        outboundState TEXT,
                        attemptCount INTEGER NOT NULL,
                        nextRetryAt INTEGER,
                        inFlightUntil INTEGER,
                        error TEXT,
                        outboundLastFallbackTier INTEGER,
                        lastAttemptAt INTEGER
                    )
                    """.trimIndent()
                )

                db.execSQL(
                    """
                    INSERT INTO notifications_new (
                        id, notificationKey, packageName, title, text, postedAt, capturedAt, groupKey,
                        actions, appIcon, notificationColor, largeIcon, notificationStyle, links,
                        deviceId, removedAt, networkId, envelopeId, outboundState,
                        attemptCount, nextRetryAt, inFlightUntil, error, outboundLastFallbackTier, lastAttemptAt
                    )
                    SELECT
                        id, notificationKey, packageName, title, text, postedAt, updatedAt, groupKey,
                        actions, appIcon, notificationColor, largeIcon, notificationStyle, links,
                        deviceId, removedAt, networkId, envelopeId, outboundState,
                        attemptCount, nextRetryAt, inFlightUntil, error, outboundLastFallbackTier, lastAttemptAt
                    FROM notifications
                    """.trimIndent()
                )

                db.execSQL("DROP TABLE notifications")
                db.execSQL("ALTER TABLE notifications_new RENAME TO notifications")

                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_notificationKey ON notifications(notificationKey)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_packageName ON notifications(packageName)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_postedAt ON notifications(postedAt)")
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_notifications_networkId_outboundState_nextRetryAt " +
                        "ON notifications(networkId, outboundState, nextRetryAt)"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_inFlightUntil ON notifications(inFlightUntil)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_envelopeId ON notifications(envelopeId)")
            }
        }

        /**
         * Adds a composite index whose leading columns serve lookups by notificationKey, then by
         * notificationKey with deviceId, and so on through removedAt, postedAt and id.
         */
        val MIGRATION_20_21 = object : Migration(20, 21) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE INDEX IF NOT EXISTS index_notifications_notificationKey_deviceId_removedAt_postedAt_id
                    ON notifications(notificationKey, deviceId, removedAt, postedAt, id)
                    """.trimIndent()
                )
            }
        }

        /**
         * Existing rows get isGroup 0 from the default.
         */
        val MIGRATION_21_22 = object : Migration(21, 22) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE notifications ADD COLUMN isGroup INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * Prepares for a unique index on (networkId, envelopeId). Within each duplicate pair, only
         * the row with the highest id keeps its envelopeId. If ids 3, 7 and 9 share network N and
         * envelope E, ids 3 and 7 get envelopeId NULL and id 9 keeps E.
         */
        val MIGRATION_22_23 = object : Migration(22, 23) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    UPDATE notifications
                    SET envelopeId = NULL
                    WHERE id IN (
                        SELECT n.id
                        FROM notifications n
                        WHERE n.networkId IS NOT NULL
                          AND n.envelopeId IS NOT NULL
                          AND n.id != (
                              SELECT MAX(n2.id)
                              FROM notifications n2
                              WHERE n2.networkId = n.networkId
                                AND n2.envelopeId = n.envelopeId
                          )
                    )
                    """.trimIndent()
                )
                // SQLite treats NULLs as distinct in unique indexes, so neither the rows cleared
                // above nor rows with no network or envelope conflict.
                db.execSQL(
                    """
                    CREATE UNIQUE INDEX IF NOT EXISTS index_notifications_networkId_envelopeId
                    ON notifications(networkId, envelopeId)
                    """.trimIndent()
                )
            }
        }

        /**
         * IF EXISTS keeps this statement from failing when the table is already absent.
         */
        val MIGRATION_23_24 = object : Migration(23, 24) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS processed_envelopes")
            }
        }

        /**
         * This index shares its first two columns with the 20→21 index but has id in third place
         * instead of removedAt.
         */
        val MIGRATION_24_25 = object : Migration(24, 25) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE INDEX IF NOT EXISTS index_notifications_notificationKey_deviceId_id
                    ON notifications(notificationKey, deviceId, id)
                    """.trimIndent()
                )
            }
        }

        /**
         * Moves the link between notifications and envelopes back onto notifications.
         * notifications regains envelopeId, filled from the envelope tables, and both envelope
         * tables are rebuilt without their notificationId column. Afterwards a notification and
         * its envelope rows are matched only through equal envelopeId values.
         */
        val MIGRATION_26_27 = object : Migration(26, 27) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("PRAGMA foreign_keys=OFF")

                db.execSQL("ALTER TABLE notifications ADD COLUMN envelopeId TEXT")

                // Outbound envelopes are consulted first, and LIMIT 1 picks a single row. The
                // EXISTS guard leaves notifications without an outbound envelope at NULL instead
                // of overwriting them.
                db.execSQL(
                    """
                    UPDATE notifications
                    SET envelopeId = (
                        SELECT oe.envelopeId
                        FROM outbound_envelopes oe
                        WHERE oe.notificationId = notifications.id
                        LIMIT 1
                    )
                    WHERE EXISTS (
                        SELECT 1
                        FROM outbound_envelopes oe
                        WHERE oe.notificationId = notifications.id
                    )
                    """.trimIndent()
                )
                // Inbound envelopes fill only notifications that are still NULL, so when both
                // tables reference a notification, the outbound envelopeId wins.
                db.execSQL(
                    """
                    UPDATE notifications
                    SET envelopeId = (
                        SELECT ie.envelopeId
                        FROM inbound_envelopes ie
                        WHERE ie.notificationId = notifications.id
                        LIMIT 1
                    )
                    WHERE envelopeId IS NULL
                      AND EXISTS (
                          SELECT 1
                          FROM inbound_envelopes ie
                          WHERE ie.notificationId = notifications.id
                      )
                    """.trimIndent()
                )

                // nextRetryAt becomes NOT NULL here, so every copied row needs a concrete value.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS outbound_envelopes_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        networkId TEXT NOT NULL,
                        envelopeId TEXT NOT NULL,
                        state TEXT NOT NULL,
                        attemptCount INTEGER NOT NULL,
                        nextRetryAt INTEGER NOT NULL,
                        inFlightUntil INTEGER,
                        lastAttemptAt INTEGER,
                        outboundLastFallbackTier INTEGER,
                        error TEXT
                    )
                    """.trimIndent()
                )
                // NULL retry times are filled by state. Acked or rejected rows get
                // 9223372036854775807, the largest SQLite integer, so they sort after every real
                // time. Other rows get lastAttemptAt, or 0 when that is NULL too; a pending row
                // with lastAttemptAt 4200 gets 4200.
                db.execSQL(
                    """
                    INSERT INTO outbound_envelopes_new (
                        id,
                        networkId,
                        envelopeId,
                        state,
                        attemptCount,
                        nextRetryAt,
                        inFlightUntil,
                        lastAttemptAt,
                        outboundLastFallbackTier,
                        error
                    )
                    SELECT
                        id,
                        networkId,
                        envelopeId,
                        state,
                        attemptCount,
                        COALESCE(
                            nextRetryAt,
                            CASE
                                WHEN state IN ('acked', 'rejected') THEN 9223372036854775807
                                ELSE COALESCE(lastAttemptAt, 0)
                            END
                        ),
                        inFlightUntil,
                        lastAttemptAt,
                        outboundLastFallbackTier,
                        error
                    FROM outbound_envelopes
                    """.trimIndent()
                )
                db.execSQL("DROP TABLE outbound_envelopes")
                db.execSQL("ALTER TABLE outbound_envelopes_new RENAME TO outbound_envelopes")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS inbound_envelopes_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        networkId TEXT NOT NULL,
                        envelopeId TEXT NOT NULL,
                        state TEXT NOT NULL,
                        attemptCount INTEGER NOT NULL,
                        lastAttemptAt INTEGER,
                        error TEXT
                    )
                    """.trimIndent()
                )
                // ids are kept, and notificationId is not carried over, matching the outbound
                // rebuild.
                db.execSQL(
                    """
                    INSERT INTO inbound_envelopes_new (
                        id,
                        networkId,
                        envelopeId,
                        state,
                        attemptCount,
                        lastAttemptAt,
                        error
                    )
                    SELECT
                        id,
                        networkId,
                        envelopeId,
                        state,
                        attemptCount,
                        lastAttemptAt,
                        error
                    FROM inbound_envelopes
                    """.trimIndent()
                )
                db.execSQL("DROP TABLE inbound_envelopes")
                db.execSQL("ALTER TABLE inbound_envelopes_new RENAME TO inbound_envelopes")

                // notifications was not rebuilt in this step, so most of these IF NOT EXISTS
                // statements find their index already present. The envelopeId index is new, for
                // the column added above.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_notificationKey ON notifications(notificationKey)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_packageName ON notifications(packageName)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_postedAt ON notifications(postedAt)")
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_notifications_notificationKey_deviceId_removedAt_postedAt_id " +
                        "ON notifications(notificationKey, deviceId, removedAt, postedAt, id)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_notifications_notificationKey_deviceId_id " +
                        "ON notifications(notificationKey, deviceId, id)"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_envelopeId ON notifications(envelopeId)")

                // The envelope indexes are recreated because the rebuilt envelope tables lost
                // theirs. The notificationId indexes are not recreated, since that column no
                // longer exists.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_state_nextRetryAt " +
                        "ON outbound_envelopes(networkId, state, nextRetryAt)"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_inFlightUntil ON outbound_envelopes(inFlightUntil)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_envelopeId ON outbound_envelopes(envelopeId)")
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_envelopeId " +
                        "ON outbound_envelopes(networkId, envelopeId)"
                )

                db.execSQL("CREATE INDEX IF NOT EXISTS index_inbound_envelopes_envelopeId ON inbound_envelopes(envelopeId)")
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_envelopeId " +
                        "ON inbound_envelopes(networkId, envelopeId)"
                )

                db.execSQL("PRAGMA foreign_keys=ON")
            }
        }

        /**
         * Adds a resources table keyed by content hash, plus hash columns on notifications that
         * refer to it by value. No foreign key is declared between them.
         */
        val MIGRATION_27_28 = object : Migration(27, 28) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS resources (
                        hash TEXT NOT NULL,
                        content BLOB NOT NULL,
                        mimeType TEXT,
                        byteSize INTEGER NOT NULL,
                        createdAt INTEGER NOT NULL,
                        lastUsedAt INTEGER NOT NULL,
                        PRIMARY KEY(hash)
                    )
                    """.trimIndent()
                )

                db.execSQL("ALTER TABLE notifications ADD COLUMN appIconHash TEXT")
                db.execSQL("ALTER TABLE notifications ADD COLUMN largeIconHash TEXT")

                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_appIconHash ON notifications(appIconHash)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_largeIconHash ON notifications(largeIconHash)")
                // lastUsedAt gets its own index, so resources can be filtered or ordered by last
                // use without a full table scan.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_resources_lastUsedAt ON resources(lastUsedAt)")
            }
        }

        /**
         * Copies icon blobs into resources and fills the hash columns added by 27→28. The blob
         * columns themselves stay until 29→30 drops them.
         */
        val MIGRATION_28_29 = object : Migration(28, 29) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("PRAGMA foreign_keys=ON")
                backfillResourcesFromNotifications(db)
            }
        }

        /**
         * Rebuilds notifications without the appIcon and largeIcon blob columns, whose contents
         * 28→29 has already copied into resources. The chain must keep 28→29 before this step, or
         * the blobs would be dropped without being copied.
         */
        val MIGRATION_29_30 = object : Migration(29, 30) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("PRAGMA foreign_keys=OFF")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS notifications_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        notificationKey TEXT NOT NULL,
                        deviceId TEXT,
                        packageName TEXT NOT NULL,
                        postedAt INTEGER NOT NULL,
                        capturedAt INTEGER NOT NULL,
                        removedAt INTEGER,
                        groupKey TEXT,
                        isGroup INTEGER NOT NULL,
                        title TEXT,
                        text TEXT,
                        notificationStyle TEXT,
                        notificationColor INTEGER,
                        actions TEXT NOT NULL,
                        links TEXT NOT NULL,
                        appIconHash TEXT,
                        largeIconHash TEXT,
                        envelopeId TEXT
                    )
                    """.trimIndent()
                )

                // Every remaining column is copied along with id, so envelope rows that match on
                // envelopeId, and the stored resource hashes, stay valid.
                db.execSQL(
                    """
                    INSERT INTO notifications_new (
                        id,
                        notificationKey,
                        deviceId,
                        packageName,
                        postedAt,
                        capturedAt,
                        removedAt,
                        groupKey,
                        isGroup,
                        title,
                        text,
                        notificationStyle,
                        notificationColor,
                        actions,
                        links,
                        appIconHash,
                        largeIconHash,
                        envelopeId
                    )
                    SELECT
                        id,
                        notificationKey,
                        deviceId,
                        packageName,
                        postedAt,
                        capturedAt,
                        removedAt,
                        groupKey,
                        isGroup,
                        title,
                        text,
                        notificationStyle,
                        notificationColor,
                        actions,
                        links,
                        appIconHash,
                        largeIconHash,
                        envelopeId
                    FROM notifications
                    """.trimIndent()
                )

                db.execSQL("DROP TABLE notifications")
                db.execSQL("ALTER TABLE notifications_new RENAME TO notifications")

                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_notificationKey ON notifications(notificationKey)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_packageName ON notifications(packageName)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_postedAt ON notifications(postedAt)")
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_notifications_notificationKey_deviceId_removedAt_postedAt_id " +
                        "ON notifications(notificationKey, deviceId, removedAt, postedAt, id)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_notifications_notificationKey_deviceId_id " +
                        "ON notifications(notificationKey, deviceId, id)"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_envelopeId ON notifications(envelopeId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_appIconHash ON notifications(appIconHash)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_largeIconHash ON notifications(largeIconHash)")

                db.execSQL("PRAGMA foreign_keys=ON")
            }
        }

        /**
         * Adds payloadType to both envelope tables, classifies existing rows and queues icon
         * resources for sending. now is read once in Kotlin and inlined into the SQL, so every row
         * inserted below shares the same nextRetryAt.
         */
        val MIGRATION_30_31 = object : Migration(30, 31) {
            override fun migrate(db: SupportSQLiteDatabase) {
                val now = System.currentTimeMillis()

                db.execSQL(
                    "ALTER TABLE outbound_envelopes ADD COLUMN payloadType TEXT NOT NULL DEFAULT 'notification'"
                )
                db.execSQL(
                    "ALTER TABLE inbound_envelopes ADD COLUMN payloadType TEXT NOT NULL DEFAULT 'notification'"
                )

                // An envelope is marked 'notification' when some notification carries the same
                // envelopeId.
                db.execSQL(
                    """
                    UPDATE outbound_envelopes
                    SET payloadType = 'notification'
                    WHERE EXISTS (
                        SELECT 1
                        FROM notifications n
                        WHERE n.envelopeId = outbound_envelopes.envelopeId
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    UPDATE inbound_envelopes
                    SET payloadType = 'notification'
                    WHERE EXISTS (
                        SELECT 1
                        FROM notifications n
                        WHERE n.envelopeId = inbound_envelopes.envelopeId
                    )
                    """.trimIndent()
                )

                // Resource envelopes are recognised by an id made of 'res:' and the hash: a
                // resource with hash ab12 matches envelopeId 'res:ab12'. This runs after the
                // notification updates, so a row that matches both rules ends up as 'resource'.
                db.execSQL(
                    """
                    UPDATE outbound_envelopes
                    SET payloadType = 'resource'
                    WHERE EXISTS (
                        SELECT 1
                        FROM resources r
                        WHERE outbound_envelopes.envelopeId = 'res:' || r.hash
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    UPDATE inbound_envelopes
                    SET payloadType = 'resource'
                    WHERE EXISTS (
                        SELECT 1
                        FROM resources r
                        WHERE inbound_envelopes.envelopeId = 'res:' || r.hash
                    )
                    """.trimIndent()
                )

                // Creates one pending outbound envelope per network and icon hash reachable from
                // notifications. The inner query takes both app and large icon hashes. It finds
                // each notification's network through its outbound envelope or, failing that, its
                // inbound one, and UNION removes duplicate pairs. The join on resources drops
                // hashes with no stored resource. A notification with no envelope on either side
                // yields a NULL networkId and is filtered out. INSERT OR IGNORE skips pairs whose
                // (networkId, envelopeId) already exists.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO outbound_envelopes (
                        networkId,
                        envelopeId,
                        payloadType,
                        state,
                        attemptCount,
                        nextRetryAt,
                        inFlightUntil,
                        lastAttemptAt,
                        outboundLastFallbackTier,
                        error
                    )
                    SELECT DISTINCT
                        linked.networkId,
                        'res:' || linked.resourceHash,
                        'resource',
                        'pending',
                        0,
                        $now,
                        NULL,
                        NULL,
                        NULL,
                        NULL
                    FROM (
                        SELECT COALESCE(oe.networkId, ie.networkId) AS networkId, n.appIconHash AS resourceHash
                        FROM notifications n
                        LEFT JOIN outbound_envelopes oe ON oe.envelopeId = n.envelopeId
                        LEFT JOIN inbound_envelopes ie ON ie.envelopeId = n.envelopeId
                        WHERE n.appIconHash IS NOT NULL

                        UNION

                        SELECT COALESCE(oe.networkId, ie.networkId) AS networkId, n.largeIconHash AS resourceHash
                        FROM notifications n
                        LEFT JOIN outbound_envelopes oe ON oe.envelopeId = n.envelopeId
                        LEFT JOIN inbound_envelopes ie ON ie.envelopeId = n.envelopeId
                        WHERE n.largeIconHash IS NOT NULL
                    ) linked
                    JOIN resources r ON r.hash = linked.resourceHash
                    WHERE linked.networkId IS NOT NULL
                      AND linked.resourceHash IS NOT NULL
                    """.trimIndent()
                )
            }
        }

        /**
         * Adds explicit notificationId and resourceHash links to both envelope tables and derives
         * them from the existing envelopeId matches. Each lookup matches only its own id pattern,
         * so a row usually gets one link and keeps NULL in the other.
         */
        val MIGRATION_31_32 = object : Migration(31, 32) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE outbound_envelopes ADD COLUMN notificationId INTEGER")
                db.execSQL("ALTER TABLE outbound_envelopes ADD COLUMN resourceHash TEXT")
                db.execSQL("ALTER TABLE inbound_envelopes ADD COLUMN notificationId INTEGER")
                db.execSQL("ALTER TABLE inbound_envelopes ADD COLUMN resourceHash TEXT")

                // LIMIT 1 picks one notification when several share an envelopeId; envelopes with
                // no matching notification keep NULL.
                db.execSQL(
                    """
                    UPDATE outbound_envelopes
                    SET notificationId = (
                        SELECT n.id
                        FROM notifications n
                        WHERE n.envelopeId = outbound_envelopes.envelopeId
                        LIMIT 1
                    )
                    WHERE notificationId IS NULL
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    UPDATE inbound_envelopes
                    SET notificationId = (
                        SELECT n.id
                        FROM notifications n
                        WHERE n.envelopeId = inbound_envelopes.envelopeId
                        LIMIT 1
                    )
                    WHERE notificationId IS NULL
                    """.trimIndent()
                )
                // Recovers the hash by matching against each stored hash: envelopeId 'res:ab12'
                // yields resourceHash ab12.
                db.execSQL(
                    """
                    UPDATE outbound_envelopes
                    SET resourceHash = (
                        SELECT r.hash
                        FROM resources r
                        WHERE outbound_envelopes.envelopeId = 'res:' || r.hash
                        LIMIT 1
                    )
                    WHERE resourceHash IS NULL
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    UPDATE inbound_envelopes
                    SET resourceHash = (
                        SELECT r.hash
                        FROM resources r
                        WHERE inbound_envelopes.envelopeId = 'res:' || r.hash
                        LIMIT 1
                    )
                    WHERE resourceHash IS NULL
                    """.trimIndent()
                )

                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_notificationId ON outbound_envelopes(notificationId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_resourceHash ON outbound_envelopes(resourceHash)")
                // One unique index covers network and notification, another covers network and
                // resource hash. NULLs are distinct, so the many rows with NULL in one of these
                // columns do not collide.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_notificationId " +
                        "ON outbound_envelopes(networkId, notificationId)"
                )
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_resourceHash " +
                        "ON outbound_envelopes(networkId, resourceHash)"
                )

                db.execSQL("CREATE INDEX IF NOT EXISTS index_inbound_envelopes_notificationId ON inbound_envelopes(notificationId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_inbound_envelopes_resourceHash ON inbound_envelopes(resourceHash)")
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_notificationId " +
                        "ON inbound_envelopes(networkId, notificationId)"
                )
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_resourceHash " +
                        "ON inbound_envelopes(networkId, resourceHash)"
                )
            }
        }

        /**
         * Rebuilds notifications without envelopeId. The link now lives only in the notificationId
         * column that 31→32 filled in on the envelope side.
         */
        val MIGRATION_32_33 = object : Migration(32, 33) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("PRAGMA foreign_keys=OFF")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS notifications_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        notificationKey TEXT NOT NULL,
                        deviceId TEXT,
                        packageName TEXT NOT NULL,
                        postedAt INTEGER NOT NULL,
                        capturedAt INTEGER NOT NULL,
                        removedAt INTEGER,
                        groupKey TEXT,
                        isGroup INTEGER NOT NULL,
                        title TEXT,
                        text TEXT,
                        notificationStyle TEXT,
                        notificationColor INTEGER,
                        actions TEXT NOT NULL,
                        links TEXT NOT NULL,
                        appIconHash TEXT,
                        largeIconHash TEXT
                    )
                    """.trimIndent()
                )

                db.execSQL(
                    """
                    INSERT INTO notifications_new (
                        id,
                        notificationKey,
                        deviceId,
                        packageName,
                        postedAt,
                        capturedAt,
                        removedAt,
                        groupKey,
                        isGroup,
                        title,
                        text,
                        notificationStyle,
                        notificationColor,
                        actions,
                        links,
                        appIconHash,
                        largeIconHash
                    )
                    SELECT
                        id,
                        notificationKey,
                        deviceId,
                        packageName,
                        postedAt,
                        capturedAt,
                        removedAt,
                        groupKey,
                        isGroup,
                        title,
                        text,
                        notificationStyle,
                        notificationColor,
                        actions,
                        links,
                        appIconHash,
                        largeIconHash
                    FROM notifications
                    """.trimIndent()
                )

                db.execSQL("DROP TABLE notifications")
                db.execSQL("ALTER TABLE notifications_new RENAME TO notifications")

                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_notificationKey ON notifications(notificationKey)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_packageName ON notifications(packageName)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_postedAt ON notifications(postedAt)")
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_notifications_notificationKey_deviceId_removedAt_postedAt_id " +
                        "ON notifications(notificationKey, deviceId, removedAt, postedAt, id)"
                )
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_notifications_notificationKey_deviceId_id " +
                        "ON notifications(notificationKey, deviceId, id)"
                )
                // The envelopeId index on notifications is not recreated because the column is
                // gone.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_appIconHash ON notifications(appIconHash)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_notifications_largeIconHash ON notifications(largeIconHash)")

                db.execSQL("PRAGMA foreign_keys=ON")
            }
        }

        /**
         * Rebuilds both envelope tables with notificationId and resourceHash placed after
         * envelopeId. payloadType is not part of the new tables, so it is dropped with the old
         * ones.
         */
        val MIGRATION_33_34 = object : Migration(33, 34) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("PRAGMA foreign_keys=OFF")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS outbound_envelopes_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        networkId TEXT NOT NULL,
                        envelopeId TEXT NOT NULL,
                        notificationId INTEGER,
                        resourceHash TEXT,
                        state TEXT NOT NULL,
                        attemptCount INTEGER NOT NULL,
                        nextRetryAt INTEGER NOT NULL,
                        inFlightUntil INTEGER,
                        lastAttemptAt INTEGER,
                        outboundLastFallbackTier INTEGER,
                        error TEXT
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    INSERT INTO outbound_envelopes_new (
                        id,
                        networkId,
                        envelopeId,
                        notificationId,
                        resourceHash,
                        state,
                        attemptCount,
                        nextRetryAt,
                        inFlightUntil,
                        lastAttemptAt,
                        outboundLastFallbackTier,
                        error
                    )
                    SELECT
                        id,
                        networkId,
                        envelopeId,
                        notificationId,
                        resourceHash,
                        state,
                        attemptCount,
                        nextRetryAt,
                        inFlightUntil,
                        lastAttemptAt,
                        outboundLastFallbackTier,
                        error
                    FROM outbound_envelopes
                    """.trimIndent()
                )
                db.execSQL("DROP TABLE outbound_envelopes")
                db.execSQL("ALTER TABLE outbound_envelopes_new RENAME TO outbound_envelopes")

                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_state_nextRetryAt " +
                        "ON outbound_envelopes(networkId, state, nextRetryAt)"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_inFlightUntil ON outbound_envelopes(inFlightUntil)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_envelopeId ON outbound_envelopes(envelopeId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_notificationId ON outbound_envelopes(notificationId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_resourceHash ON outbound_envelopes(resourceHash)")
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_notificationId " +
                        "ON outbound_envelopes(networkId, notificationId)"
                )
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_resourceHash " +
                        "ON outbound_envelopes(networkId, resourceHash)"
                )
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_envelopeId " +
                        "ON outbound_envelopes(networkId, envelopeId)"
                )

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS inbound_envelopes_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        networkId TEXT NOT NULL,
                        envelopeId TEXT NOT NULL,
                        notificationId INTEGER,
                        resourceHash TEXT,
                        state TEXT NOT NULL,
                        attemptCount INTEGER NOT NULL,
                        lastAttemptAt INTEGER,
                        error TEXT
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    INSERT INTO inbound_envelopes_new (
                        id,
                        networkId,
                        envelopeId,
                        notificationId,
                        resourceHash,
                        state,
                        attemptCount,
                        lastAttemptAt,
                        error
                    )
                    SELECT
                        id,
                        networkId,
                        envelopeId,
                        notificationId,
                        resourceHash,
                        state,
                        attemptCount,
                        lastAttemptAt,
                        error
                    FROM inbound_envelopes
                    """.trimIndent()
                )
                db.execSQL("DROP TABLE inbound_envelopes")
                db.execSQL("ALTER TABLE inbound_envelopes_new RENAME TO inbound_envelopes")

                db.execSQL("CREATE INDEX IF NOT EXISTS index_inbound_envelopes_envelopeId ON inbound_envelopes(envelopeId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_inbound_envelopes_notificationId ON inbound_envelopes(notificationId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_inbound_envelopes_resourceHash ON inbound_envelopes(resourceHash)")
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_notificationId " +
                        "ON inbound_envelopes(networkId, notificationId)"
                )
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_resourceHash " +
                        "ON inbound_envelopes(networkId, resourceHash)"
                )
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_envelopeId " +
                        "ON inbound_envelopes(networkId, envelopeId)"
                )

                db.execSQL("PRAGMA foreign_keys=ON")
            }
        }

        /**
         * Rebuilds both envelope tables with foreign keys to notifications(id) and
         * resources(hash), both ON DELETE CASCADE. A row is copied only if it references something
         * and every reference exists, so all copied rows meet the new constraints.
         */
        val MIGRATION_34_35 = object : Migration(34, 35) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("PRAGMA foreign_keys=OFF")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS outbound_envelopes_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        networkId TEXT NOT NULL,
                        envelopeId TEXT NOT NULL,
                        notificationId INTEGER,
                        resourceHash TEXT,
                        state TEXT NOT NULL,
                        attemptCount INTEGER NOT NULL,
                        nextRetryAt INTEGER NOT NULL,
                        inFlightUntil INTEGER,
                        lastAttemptAt INTEGER,
                        outboundLastFallbackTier INTEGER,
                        error TEXT,
                        FOREIGN KEY(notificationId) REFERENCES notifications(id) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(resourceHash) REFERENCES resources(hash) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Filter example: notificationId 5 with no notification 5 is dropped.
                // notificationId NULL with a resourceHash present in resources is kept. Both NULL
                // is dropped.
                db.execSQL(
                    """
                    INSERT INTO outbound_envelopes_new (
                        id,
                        networkId,
                        envelopeId,
                        notificationId,
                        resourceHash,
                        state,
                        attemptCount,
                        nextRetryAt,
                        inFlightUntil,
                        lastAttemptAt,
                        outboundLastFallbackTier,
                        error
                    )
                    SELECT
                        oe.id,
                        oe.networkId,
                        oe.envelopeId,
                        oe.notificationId,
                        oe.resourceHash,
                        oe.state,
                        oe.attemptCount,
                        oe.nextRetryAt,
                        oe.inFlightUntil,
                        oe.lastAttemptAt,
                        oe.outboundLastFallbackTier,
                        oe.error
                    FROM outbound_envelopes oe
                    WHERE (oe.notificationId IS NOT NULL OR oe.resourceHash IS NOT NULL)
                      AND (oe.notificationId IS NULL OR EXISTS (SELECT 1 FROM notifications n WHERE n.id = oe.notificationId))
                      AND (oe.resourceHash IS NULL OR EXISTS (SELECT 1 FROM resources r WHERE r.hash = oe.resourceHash))
                    """.trimIndent()
                )
                db.execSQL("DROP TABLE outbound_envelopes")
                db.execSQL("ALTER TABLE outbound_envelopes_new RENAME TO outbound_envelopes")

                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_state_nextRetryAt " +
                        "ON outbound_envelopes(networkId, state, nextRetryAt)"
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_inFlightUntil ON outbound_envelopes(inFlightUntil)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_envelopeId ON outbound_envelopes(envelopeId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_notificationId ON outbound_envelopes(notificationId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_resourceHash ON outbound_envelopes(resourceHash)")
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_notificationId " +
                        "ON outbound_envelopes(networkId, notificationId)"
                )
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_resourceHash " +
                        "ON outbound_envelopes(networkId, resourceHash)"
                )
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_envelopeId " +
                        "ON outbound_envelopes(networkId, envelopeId)"
                )

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS inbound_envelopes_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        networkId TEXT NOT NULL,
                        envelopeId TEXT NOT NULL,
                        notificationId INTEGER,
                        resourceHash TEXT,
                        state TEXT NOT NULL,
                        attemptCount INTEGER NOT NULL,
                        lastAttemptAt INTEGER,
                        error TEXT,
                        FOREIGN KEY(notificationId) REFERENCES notifications(id) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(resourceHash) REFERENCES resources(hash) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Inbound rows pass through the same three conditions as outbound ones.
                db.execSQL(
                    """
                    INSERT INTO inbound_envelopes_new (
                        id,
                        networkId,
                        envelopeId,
                        notificationId,
                        resourceHash,
                        state,
                        attemptCount,
                        lastAttemptAt,
                        error
                    )
                    SELECT
                        ie.id,
                        ie.networkId,
                        ie.envelopeId,
                        ie.notificationId,
                        ie.resourceHash,
                        ie.state,
                        ie.attemptCount,
                        ie.lastAttemptAt,
                        ie.error
                    FROM inbound_envelopes ie
                    WHERE (ie.notificationId IS NOT NULL OR ie.resourceHash IS NOT NULL)
                      AND (ie.notificationId IS NULL OR EXISTS (SELECT 1 FROM notifications n WHERE n.id = ie.notificationId))
                      AND (ie.resourceHash IS NULL OR EXISTS (SELECT 1 FROM resources r WHERE r.hash = ie.resourceHash))
                    """.trimIndent()
                )
                db.execSQL("DROP TABLE inbound_envelopes")
                db.execSQL("ALTER TABLE inbound_envelopes_new RENAME TO inbound_envelopes")

                db.execSQL("CREATE INDEX IF NOT EXISTS index_inbound_envelopes_envelopeId ON inbound_envelopes(envelopeId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_inbound_envelopes_notificationId ON inbound_envelopes(notificationId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_inbound_envelopes_resourceHash ON inbound_envelopes(resourceHash)")
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_notificationId " +
                        "ON inbound_envelopes(networkId, notificationId)"
                )
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_resourceHash " +
                        "ON inbound_envelopes(networkId, resourceHash)"
                )
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_envelopeId " +
                        "ON inbound_envelopes(networkId, envelopeId)"
                )

                db.execSQL("PRAGMA foreign_keys=ON")
            }
        }

        /**
         * Introduces the app_schema_migrations ledger, keyed by version. It records version 35 as
         * the baseline and 36 for the ledger itself.
         */
        val MIGRATION_35_36 = object : Migration(35, 36) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS app_schema_migrations (
                        version INTEGER NOT NULL PRIMARY KEY,
                        name TEXT NOT NULL,
                        checksum TEXT NOT NULL,
                        applied_at_ms INTEGER NOT NULL,
                        success INTEGER NOT NULL
                    )
                    """.trimIndent()
                )

                db.execSQL(
                    """
                    INSERT OR IGNORE INTO app_schema_migrations(version, name, checksum, applied_at_ms, success)
                    VALUES (35, 'V35__legacy_room_chain_baseline', 'legacy-room-inline-chain', CAST(strftime('%s','now') AS INTEGER) * 1000, 1)
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO app_schema_migrations(version, name, checksum, applied_at_ms, success)
                    VALUES (36, 'V36__create_app_schema_migrations', 'create-ledger-table', CAST(strftime('%s','now') AS INTEGER) * 1000, 1)
                    """.trimIndent()
                )
            }
        }

        /**
         * Creates the ledger and its index with IF NOT EXISTS, so it succeeds whether or not they
         * already exist, then fills versions 1 through 38. Rows already present, such as 35 and
         * 36, keep their values because the backfill uses INSERT OR IGNORE.
         */
        val MIGRATION_36_37 = object : Migration(36, 37) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS app_schema_migrations (
                        version INTEGER NOT NULL PRIMARY KEY,
                        name TEXT NOT NULL,
                        checksum TEXT NOT NULL,
                        applied_at_ms INTEGER NOT NULL,
                        success INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    CREATE INDEX IF NOT EXISTS index_app_schema_migrations_applied_at_ms
                    ON app_schema_migrations(applied_at_ms)
                    """.trimIndent()
                )
                backfillLegacyMigrationHistory(db, upToVersionInclusive = 38)
            }
        }

        /**
         * Same body as 36→37. Every statement is IF NOT EXISTS or INSERT OR IGNORE, so running it
         * right after 36→37 changes nothing that step already wrote.
         */
        val MIGRATION_37_38 = object : Migration(37, 38) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS app_schema_migrations (
                        version INTEGER NOT NULL PRIMARY KEY,
                        name TEXT NOT NULL,
                        checksum TEXT NOT NULL,
                        applied_at_ms INTEGER NOT NULL,
                        success INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    CREATE INDEX IF NOT EXISTS index_app_schema_migrations_applied_at_ms
                    ON app_schema_migrations(applied_at_ms)
                    """.trimIndent()
                )
                backfillLegacyMigrationHistory(db, upToVersionInclusive = 38)
            }
        }

        /**
         * Switches resources to one row per (hash, chunk) and turns each existing resource into a
         * single chunk 0 with lastChunk 0. The envelope tables are rebuilt without the foreign key
         * to resources(hash). SQLite requires a foreign key's parent columns to be unique, and
         * hash alone no longer is.
         */
        val MIGRATION_38_39 = object : Migration(38, 39) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("PRAGMA foreign_keys=OFF")

                // Add chunked resource metadata and switch to composite primary key (hash, chunk).
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS resources_new (
                        hash TEXT NOT NULL,
                        chunk INTEGER NOT NULL,
                        lastChunk INTEGER NOT NULL,
                        content BLOB NOT NULL,
                        mimeType TEXT,
                        byteSize INTEGER NOT NULL,
                        createdAt INTEGER NOT NULL,
                        lastUsedAt INTEGER NOT NULL,
                        PRIMARY KEY(hash, chunk)
                    )
                    """.trimIndent()
                )

                db.execSQL(
                    """
                    INSERT INTO resources_new (hash, chunk, lastChunk, content, mimeType, byteSize, createdAt, lastUsedAt)
                    SELECT hash, 0, 0, content, mimeType, byteSize, createdAt, lastUsedAt
                    FROM resources
                    """.trimIndent()
                )

                db.execSQL("DROP TABLE resources")
                db.execSQL("ALTER TABLE resources_new RENAME TO resources")

                // The lastUsedAt index is recreated because dropping the old resources table
                // dropped it.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_resources_lastUsedAt ON resources(lastUsedAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_resources_hash_lastChunk ON resources(hash, lastChunk)")

                // Rebuild outbound/inbound envelopes without the resources foreign key.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS outbound_envelopes_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        networkId TEXT NOT NULL,
                        envelopeId TEXT NOT NULL,
                        notificationId INTEGER,
                        resourceHash TEXT,
                        state TEXT NOT NULL,
                        attemptCount INTEGER NOT NULL,
                        nextRetryAt INTEGER NOT NULL,
                        inFlightUntil INTEGER,
                        lastAttemptAt INTEGER,
                        outboundLastFallbackTier INTEGER,
                        error TEXT,
                        FOREIGN KEY(notificationId) REFERENCES notifications(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    INSERT INTO outbound_envelopes_new (
                        id,
                        networkId,
                        envelopeId,
                        notificationId,
                        resourceHash,
                        state,
                        attemptCount,
                        nextRetryAt,
                        inFlightUntil,
                        lastAttemptAt,
                        outboundLastFallbackTier,
                        error
                    )
                    SELECT
                        id,
                        networkId,
                        envelopeId,
                        notificationId,
                        resourceHash,
                        state,
                        attemptCount,
                        nextRetryAt,
                        inFlightUntil,
                        lastAttemptAt,
                        outboundLastFallbackTier,
                        error
                    FROM outbound_envelopes
                    """.trimIndent()
                )
                db.execSQL("DROP TABLE outbound_envelopes")
                db.execSQL("ALTER TABLE outbound_envelopes_new RENAME TO outbound_envelopes")

                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_state_nextRetryAt ON outbound_envelopes(networkId, state, nextRetryAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_inFlightUntil ON outbound_envelopes(inFlightUntil)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_envelopeId ON outbound_envelopes(envelopeId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_notificationId ON outbound_envelopes(notificationId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_resourceHash ON outbound_envelopes(resourceHash)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_notificationId ON outbound_envelopes(networkId, notificationId)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_resourceHash ON outbound_envelopes(networkId, resourceHash)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_envelopeId ON outbound_envelopes(networkId, envelopeId)")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS inbound_envelopes_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        networkId TEXT NOT NULL,
                        envelopeId TEXT NOT NULL,
                        notificationId INTEGER,
                        resourceHash TEXT,
                        state TEXT NOT NULL,
                        attemptCount INTEGER NOT NULL,
                        lastAttemptAt INTEGER,
                        error TEXT,
                        FOREIGN KEY(notificationId) REFERENCES notifications(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL(
                    """
                    INSERT INTO inbound_envelopes_new (
                        id,
                        networkId,
                        envelopeId,
                        notificationId,
                        resourceHash,
                        state,
                        attemptCount,
                        lastAttemptAt,
                        error
                    )
                    SELECT
                        id,
                        networkId,
                        envelopeId,
                        notificationId,
                        resourceHash,
                        state,
                        attemptCount,
                        lastAttemptAt,
                        error
                    FROM inbound_envelopes
                    """.trimIndent()
                )
                db.execSQL("DROP TABLE inbound_envelopes")
                db.execSQL("ALTER TABLE inbound_envelopes_new RENAME TO inbound_envelopes")

                db.execSQL("CREATE INDEX IF NOT EXISTS index_inbound_envelopes_envelopeId ON inbound_envelopes(envelopeId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_inbound_envelopes_notificationId ON inbound_envelopes(notificationId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_inbound_envelopes_resourceHash ON inbound_envelopes(resourceHash)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_notificationId ON inbound_envelopes(networkId, notificationId)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_resourceHash ON inbound_envelopes(networkId, resourceHash)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_envelopeId ON inbound_envelopes(networkId, envelopeId)")

                // Records version 39 in the ledger directly, since this step does not go through
                // applySqlMigrationAsset.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO app_schema_migrations(version, name, checksum, applied_at_ms, success)
                    VALUES (39, 'V39__chunked_resources_schema.sql', 'chunked-resources-v1', CAST(strftime('%s','now') AS INTEGER) * 1000, 1)
                    """.trimIndent()
                )

                db.execSQL("PRAGMA foreign_keys=ON")
            }
        }

        /**
         * Adds chunk and lastChunk to both envelope tables. Existing resource envelopes become
         * chunk 0 of a one-chunk resource, and notification envelopes keep NULL.
         */
        val MIGRATION_39_40 = object : Migration(39, 40) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE outbound_envelopes ADD COLUMN chunk INTEGER")
                db.execSQL("ALTER TABLE outbound_envelopes ADD COLUMN lastChunk INTEGER")
                db.execSQL("UPDATE outbound_envelopes SET chunk = 0, lastChunk = 0 WHERE resourceHash IS NOT NULL AND chunk IS NULL")
                // The per-network resource unique index is replaced by one that includes chunk, so
                // a resource can have one envelope per chunk on each network.
                db.execSQL("DROP INDEX IF EXISTS index_outbound_envelopes_networkId_resourceHash")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_chunk ON outbound_envelopes(networkId, chunk)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_resourceHash_chunk ON outbound_envelopes(networkId, resourceHash, chunk)")

                db.execSQL("ALTER TABLE inbound_envelopes ADD COLUMN chunk INTEGER")
                db.execSQL("ALTER TABLE inbound_envelopes ADD COLUMN lastChunk INTEGER")
                db.execSQL("UPDATE inbound_envelopes SET chunk = 0, lastChunk = 0 WHERE resourceHash IS NOT NULL AND chunk IS NULL")
                db.execSQL("DROP INDEX IF EXISTS index_inbound_envelopes_networkId_resourceHash")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_chunk ON inbound_envelopes(networkId, chunk)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_resourceHash_chunk ON inbound_envelopes(networkId, resourceHash, chunk)")

                db.execSQL(
                    """
                    INSERT OR IGNORE INTO app_schema_migrations(version, name, checksum, applied_at_ms, success)
                    VALUES (40, 'V40__resource_envelope_chunk_metadata.sql', 'resource-envelope-chunk-metadata-v1', CAST(strftime('%s','now') AS INTEGER) * 1000, 1)
                    """.trimIndent()
                )
            }
        }

        /**
         * Gives resources a surrogate autoincrement id and keeps (hash, chunk) unique. In both
         * envelope tables the hash links become a resourceId pointing at a resources row, and
         * lastChunk is not carried over. resourceId uses ON DELETE SET NULL, so deleting a
         * resource row keeps the envelope and clears its link.
         */
        val MIGRATION_40_41 = object : Migration(40, 41) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("PRAGMA foreign_keys=OFF")

                // 1) Migrate resources to an artificial PK id
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS resources_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        hash TEXT NOT NULL,
                        chunk INTEGER NOT NULL,
                        lastChunk INTEGER NOT NULL,
                        content BLOB NOT NULL,
                        mimeType TEXT,
                        byteSize INTEGER NOT NULL,
                        createdAt INTEGER NOT NULL,
                        lastUsedAt INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // id is left out of the column list, so SQLite numbers the copied rows afresh.
                db.execSQL(
                    """
                    INSERT INTO resources_new (hash, chunk, lastChunk, content, mimeType, byteSize, createdAt, lastUsedAt)
                    SELECT hash, chunk, lastChunk, content, mimeType, byteSize, createdAt, lastUsedAt
                    FROM resources
                    """.trimIndent()
                )
                db.execSQL("DROP TABLE resources")
                db.execSQL("ALTER TABLE resources_new RENAME TO resources")

                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_resources_hash_chunk ON resources(hash, chunk)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_resources_lastUsedAt ON resources(lastUsedAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_resources_hash_lastChunk ON resources(hash, lastChunk)")

                // 2) Remap outbound envelopes to resourceId (chunk0 id) and drop hash/lastChunk.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS outbound_envelopes_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        networkId TEXT NOT NULL,
                        envelopeId TEXT NOT NULL,
                        notificationId INTEGER,
                        resourceId INTEGER,
                        chunk INTEGER,
                        state TEXT NOT NULL,
                        attemptCount INTEGER NOT NULL,
                        nextRetryAt INTEGER NOT NULL,
                        inFlightUntil INTEGER,
                        lastAttemptAt INTEGER,
                        outboundLastFallbackTier INTEGER,
                        error TEXT,
                        FOREIGN KEY(notificationId) REFERENCES notifications(id) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(resourceId) REFERENCES resources(id) ON UPDATE NO ACTION ON DELETE SET NULL
                    )
                    """.trimIndent()
                )
                // Outbound rows point at the chunk-0 row of their resource, whatever their own
                // chunk. A hash with no chunk-0 row, or a NULL hash, gives resourceId NULL.
                db.execSQL(
                    """
                    INSERT INTO outbound_envelopes_new (
                        id,
                        networkId,
                        envelopeId,
                        notificationId,
                        resourceId,
                        chunk,
                        state,
                        attemptCount,
                        nextRetryAt,
                        inFlightUntil,
                        lastAttemptAt,
                        outboundLastFallbackTier,
                        error
                    )
                    SELECT
                        oe.id,
                        oe.networkId,
                        oe.envelopeId,
                        oe.notificationId,
                        (
                            SELECT r.id
                            FROM resources r
                            WHERE r.hash = oe.resourceHash
                              AND r.chunk = 0
                            LIMIT 1
                        ),
                        oe.chunk,
                        oe.state,
                        oe.attemptCount,
                        oe.nextRetryAt,
                        oe.inFlightUntil,
                        oe.lastAttemptAt,
                        oe.outboundLastFallbackTier,
                        oe.error
                    FROM outbound_envelopes oe
                    """.trimIndent()
                )
                db.execSQL("DROP TABLE outbound_envelopes")
                db.execSQL("ALTER TABLE outbound_envelopes_new RENAME TO outbound_envelopes")

                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_state_nextRetryAt ON outbound_envelopes(networkId, state, nextRetryAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_inFlightUntil ON outbound_envelopes(inFlightUntil)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_envelopeId ON outbound_envelopes(envelopeId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_notificationId ON outbound_envelopes(notificationId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_resourceId ON outbound_envelopes(resourceId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_chunk ON outbound_envelopes(networkId, chunk)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_notificationId ON outbound_envelopes(networkId, notificationId)")
                // Unique per network, resource row and chunk. Outbound resourceId always names the
                // chunk-0 row, so the chunk column is what separates the envelopes of one
                // resource.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_resourceId_chunk ON outbound_envelopes(networkId, resourceId, chunk)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_envelopeId ON outbound_envelopes(networkId, envelopeId)")

                // 3) Remap inbound envelopes to resourceId (id of the matching chunk) and drop hash/lastChunk.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS inbound_envelopes_new (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        networkId TEXT NOT NULL,
                        envelopeId TEXT NOT NULL,
                        notificationId INTEGER,
                        resourceId INTEGER,
                        chunk INTEGER,
                        state TEXT NOT NULL,
                        attemptCount INTEGER NOT NULL,
                        lastAttemptAt INTEGER,
                        error TEXT,
                        FOREIGN KEY(notificationId) REFERENCES notifications(id) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(resourceId) REFERENCES resources(id) ON UPDATE NO ACTION ON DELETE SET NULL
                    )
                    """.trimIndent()
                )
                // Inbound rows point at the row of their own chunk, with a NULL chunk treated as
                // 0: chunk 2 of hash ab12 links to the (ab12, 2) row.
                db.execSQL(
                    """
                    INSERT INTO inbound_envelopes_new (
                        id,
                        networkId,
                        envelopeId,
                        notificationId,
                        resourceId,
                        chunk,
                        state,
                        attemptCount,
                        lastAttemptAt,
                        error
                    )
                    SELECT
                        ie.id,
                        ie.networkId,
                        ie.envelopeId,
                        ie.notificationId,
                        (
                            SELECT r.id
                            FROM resources r
                            WHERE r.hash = ie.resourceHash
                              AND r.chunk = COALESCE(ie.chunk, 0)
                            LIMIT 1
                        ),
                        ie.chunk,
                        ie.state,
                        ie.attemptCount,
                        ie.lastAttemptAt,
                        ie.error
                    FROM inbound_envelopes ie
                    """.trimIndent()
                )
                db.execSQL("DROP TABLE inbound_envelopes")
                db.execSQL("ALTER TABLE inbound_envelopes_new RENAME TO inbound_envelopes")

                db.execSQL("CREATE INDEX IF NOT EXISTS index_inbound_envelopes_envelopeId ON inbound_envelopes(envelopeId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_inbound_envelopes_notificationId ON inbound_envelopes(notificationId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_inbound_envelopes_resourceId ON inbound_envelopes(resourceId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_chunk ON inbound_envelopes(networkId, chunk)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_notificationId ON inbound_envelopes(networkId, notificationId)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_resourceId_chunk ON inbound_envelopes(networkId, resourceId, chunk)")
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_envelopeId ON inbound_envelopes(networkId, envelopeId)")

                // The checksum here ends in -v2, not in the -v1 that applySqlMigrationAsset
                // derives for asset steps.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO app_schema_migrations(version, name, checksum, applied_at_ms, success)
                    VALUES (41, 'V41__drop_envelope_last_chunk.sql', 'drop-envelope-last-chunk-v2', CAST(strftime('%s','now') AS INTEGER) * 1000, 1)
                    """.trimIndent()
                )

                db.execSQL("PRAGMA foreign_keys=ON")
            }
        }

        /**
         * Splits resources larger than the chunk size into several rows, then records version 42.
         */
        val MIGRATION_41_42 = object : Migration(41, 42) {
            override fun migrate(db: SupportSQLiteDatabase) {
                backfillChunkedLegacyResources(db)

                db.execSQL(
                    """
                    INSERT OR IGNORE INTO app_schema_migrations(version, name, checksum, applied_at_ms, success)
                    VALUES (42, 'V42__backfill_resource_chunks.sql', 'backfill-resource-chunks-v1', CAST(strftime('%s','now') AS INTEGER) * 1000, 1)
                    """.trimIndent()
                )
            }
        }

        /**
         * Adds the missing per-chunk outbound envelopes for multi-chunk resources, then records
         * version 43.
         */
        val MIGRATION_42_43 = object : Migration(42, 43) {
            override fun migrate(db: SupportSQLiteDatabase) {
                backfillMissingOutboundResourceChunkEnvelopes(db)

                db.execSQL(
                    """
                    INSERT OR IGNORE INTO app_schema_migrations(version, name, checksum, applied_at_ms, success)
                    VALUES (43, 'V43__backfill_outbound_resource_chunk_envelopes.sql', 'backfill-outbound-resource-chunk-envelopes-v1', CAST(strftime('%s','now') AS INTEGER) * 1000, 1)
                    """.trimIndent()
                )
            }
        }

        /**
         * From this step on, each step runs an SQL asset. Its ledger row comes from the file name:
         * version 44, name V44__cleanup_envelopes.sql, checksum cleanup-envelopes-v1.
         */
        val MIGRATION_43_44 = object : Migration(43, 44) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V44__cleanup_envelopes.sql")
            }
        }

        /**
         * The ledger checksum derived from this name is outbound-envelope-priority-lines-v1.
         */
        val MIGRATION_44_45 = object : Migration(44, 45) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V45__outbound_envelope_priority_lines.sql")
            }
        }

        val MIGRATION_45_46 = object : Migration(45, 46) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V46__rename_outbound_line_to_priority.sql")
            }
        }

        val MIGRATION_46_47 = object : Migration(46, 47) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V47__mark_high_frequency_notification_candidates.sql")
            }
        }

        val MIGRATION_47_48 = object : Migration(47, 48) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V48__add_notifications_debounce_rate.sql")
            }
        }

        val MIGRATION_48_49 = object : Migration(48, 49) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V49__add_keep_until_manual_and_channel_id.sql")
            }
        }

        val MIGRATION_49_50 = object : Migration(49, 50) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V50__add_channel_name.sql")
            }
        }

        val MIGRATION_50_51 = object : Migration(50, 51) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V51__add_notification_category_and_priority.sql")
            }
        }

        val MIGRATION_51_52 = object : Migration(51, 52) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V52__drop_channel_name.sql")
            }
        }

        val MIGRATION_52_53 = object : Migration(52, 53) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The ledger row is version 53 with checksum reorder-notifications-columns-v1.
                applySqlMigrationAsset(db, "db/migration/V53__reorder_notifications_columns.sql")
            }
        }

        val MIGRATION_53_54 = object : Migration(53, 54) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V54__add_feed_filter_presets.sql")
            }
        }

        val MIGRATION_54_55 = object : Migration(54, 55) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V55__add_specific_behaviors.sql")
            }
        }

        val MIGRATION_55_56 = object : Migration(55, 56) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V56__drop_timestamps_from_filters_and_behaviors.sql")
            }
        }

        val MIGRATION_56_57 = object : Migration(56, 57) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V57__add_applied_behavior_to_notifications.sql")
            }
        }

        val MIGRATION_57_58 = object : Migration(57, 58) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V58__add_applied_behavior_filter_to_presets.sql")
            }
        }

        val MIGRATION_58_59 = object : Migration(58, 59) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V59__remove_notifications_big_picture_hash.sql")
            }
        }

        val MIGRATION_59_60 = object : Migration(59, 60) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // applySqlMigrationAsset adds this step's own version 60 row after the script
                // runs, using INSERT OR IGNORE, so a version 60 row written by the script itself
                // stays as written.
                applySqlMigrationAsset(db, "db/migration/V60__backfill_migration_ledger_v54_v59.sql")
            }
        }

        val MIGRATION_60_61 = object : Migration(60, 61) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V61__add_notifications_big_picture_hash.sql")
            }
        }

        val MIGRATION_61_62 = object : Migration(61, 62) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V62__resource_envelope_direct_chunk_references.sql")
            }
        }

        val MIGRATION_62_63 = object : Migration(62, 63) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V63__add_inbound_envelope_priority.sql")
            }
        }

        val MIGRATION_63_64 = object : Migration(63, 64) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V64__refactor_filters_text_columns_to_regex.sql")
            }
        }

        val MIGRATION_64_65 = object : Migration(64, 65) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V65__add_text_filters_table.sql")
            }
        }

        val MIGRATION_65_66 = object : Migration(65, 66) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V66__add_or_index_to_extended_state_filters.sql")
            }
        }

        val MIGRATION_66_67 = object : Migration(66, 67) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V67__add_action_filters_to_extended_filters.sql")
            }
        }

        val MIGRATION_67_68 = object : Migration(67, 68) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V68__rename_action_filter_columns_in_extended_filters.sql")
            }
        }

        val MIGRATION_68_69 = object : Migration(68, 69) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V69__add_pins_table.sql")
            }
        }

        val MIGRATION_69_70 = object : Migration(69, 70) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V70__drop_keepUntilManual_column.sql")
            }
        }

        val MIGRATION_70_71 = object : Migration(70, 71) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V71__rename_envelope_id_columns_to_key.sql")
            }
        }

        val MIGRATION_71_72 = object : Migration(71, 72) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V72__add_origin_to_filters_and_behaviors.sql")
            }
        }

        val MIGRATION_72_73 = object : Migration(72, 73) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V73__seed_system_noti_clean_filter.sql")
            }
        }

        /** Fix the origin from previous migration */
        val MIGRATION_73_74 = object : Migration(73, 74) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V74__fix_system_noti_clean_filter_origin.sql")
            }
        }

        val MIGRATION_74_75 = object : Migration(74, 75) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V75__normalize_compacted_resources.sql")
            }
        }

        val MIGRATION_75_76 = object : Migration(75, 76) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V76__seed_default_behavior_presets.sql")
                // The reorder runs after the seed asset, so presets inserted by that asset are
                // included in it.
                ShippedPresetSeeder.reorderDefaultPresetsFirst(db)
            }
        }

        val MIGRATION_76_77 = object : Migration(76, 77) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V77__rename_shipped_default_preset_names.sql")
            }
        }

        val MIGRATION_77_78 = object : Migration(77, 78) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V78__refine_external_messages_default_preset.sql")
            }
        }

        val MIGRATION_78_79 = object : Migration(78, 79) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V79__shorten_default_behavior_names.sql")
            }
        }

        val MIGRATION_79_80 = object : Migration(79, 80) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V80__add_notifications_source_device_name.sql")
            }
        }

        val MIGRATION_80_81 = object : Migration(80, 81) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V81__system_ignore_empty_and_group_behaviors.sql")
            }
        }

        val MIGRATION_81_82 = object : Migration(81, 82) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V82__simplify_schema_names.sql")
            }
        }

        val MIGRATION_82_83 = object : Migration(82, 83) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V83__fix_translation_ready_state.sql")
            }
        }

        val MIGRATION_83_84 = object : Migration(83, 84) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V84__revert_schema_names.sql")
            }
        }

        val MIGRATION_84_85 = object : Migration(84, 85) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V85__app_database_naming.sql")
            }
        }

        val MIGRATION_85_86 = object : Migration(85, 86) {
            override fun migrate(db: SupportSQLiteDatabase) {
                applySqlMigrationAsset(db, "db/migration/V86__rename_default_bang_presets_to_autoname.sql")
            }
        }

        val MIGRATION_86_87 = object : Migration(86, 87) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The step's own ledger row for version 87 is written after the script, with
                // INSERT OR IGNORE, so it does not replace a row the script already inserted for
                // 87.
                applySqlMigrationAsset(db, "db/migration/V87__backfill_migration_ledger_v61_v86.sql")
            }
        }

        val MIGRATION_87_88 = object : Migration(87, 88) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Last step of the chain. It ends at 88, matching NOTI_CLEAN_DB_VERSION and the
                // version that DB_INIT_CALLBACK records for fresh installs.
                applySqlMigrationAsset(db, "db/migration/V88__backfill_migration_ledger_v1_v60.sql")
            }
        }

        /**
         * This uses double-checked locking: the volatile INSTANCE is read outside the lock and
         * checked again inside it. The device id is read or created inside the lock before
         * building, because Migration25To26 needs it as a value.
         */
        fun getInstance(context: Context): NotiCleanDatabase {
            return INSTANCE ?: synchronized(this) {
                val app = context.applicationContext
                // APP_CONTEXT must be set before build, because asset migrations read it when Room
                // first opens the file. Every caller that enters the lock sets it, even if another
                // thread built the instance in the meantime.
                APP_CONTEXT = app
                val localDeviceIdProvider = DeviceIdProvider(app)
                val localDeviceId = localDeviceIdProvider.getOrCreateDeviceId()

                // The inner elvis returns an instance built while this caller waited for the lock.
                // Room opens the file named noti_clean_db lazily, so migrations and
                // DB_INIT_CALLBACK run on first access rather than inside build().
                INSTANCE ?: Room.databaseBuilder(
                    app,
                    NotiCleanDatabase::class.java,
                    "noti_clean_db"
                )
                    .addMigrations(
                        MIGRATION_1_2,
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7,
                        MIGRATION_7_8,
                        MIGRATION_8_9,
                        MIGRATION_9_10,
                        MIGRATION_10_11,
                        MIGRATION_11_12,
                        MIGRATION_12_13,
                        MIGRATION_13_14,
                        MIGRATION_14_15,
                        MIGRATION_15_16,
                        MIGRATION_16_17,
                        MIGRATION_17_18,
                        MIGRATION_18_19,
                        MIGRATION_19_20,
                        MIGRATION_20_21,
                        MIGRATION_21_22,
                        MIGRATION_22_23,
                        MIGRATION_23_24,
                        MIGRATION_24_25,
                        Migration25To26(localDeviceId),
                        MIGRATION_26_27,
                        MIGRATION_27_28,
                        MIGRATION_28_29,
                        MIGRATION_29_30,
                        MIGRATION_30_31,
                        MIGRATION_31_32,
                        MIGRATION_32_33,
                        MIGRATION_33_34,
                        MIGRATION_34_35,
                        MIGRATION_35_36,
                        MIGRATION_36_37,
                        MIGRATION_37_38,
                        MIGRATION_38_39,
                        MIGRATION_39_40,
                        MIGRATION_40_41,
                        MIGRATION_41_42,
                        MIGRATION_42_43,
                        MIGRATION_43_44,
                        MIGRATION_44_45,
                        MIGRATION_45_46,
                        MIGRATION_46_47,
                        MIGRATION_47_48,
                        MIGRATION_48_49,
                        MIGRATION_49_50,
                        MIGRATION_50_51,
                        MIGRATION_51_52,
                        MIGRATION_52_53,
                        MIGRATION_53_54,
                        MIGRATION_54_55,
                        MIGRATION_55_56,
                        MIGRATION_56_57,
                        MIGRATION_57_58,
                        MIGRATION_58_59,
                        MIGRATION_59_60,
                        MIGRATION_60_61,
                        MIGRATION_61_62,
                        MIGRATION_62_63,
                        MIGRATION_63_64,
                        MIGRATION_64_65,
                        MIGRATION_65_66,
                        MIGRATION_66_67,
                        MIGRATION_67_68,
                        MIGRATION_68_69,
                        MIGRATION_69_70,
                        MIGRATION_70_71,
                        MIGRATION_71_72,
                        MIGRATION_72_73,
                        MIGRATION_73_74,
                        MIGRATION_74_75,
                        MIGRATION_75_76,
                        MIGRATION_76_77,
                        MIGRATION_77_78,
                        MIGRATION_78_79,
                        MIGRATION_79_80,
                        MIGRATION_80_81,
                        MIGRATION_81_82,
                        MIGRATION_82_83,
                        MIGRATION_83_84,
                        MIGRATION_84_85,
                        MIGRATION_85_86,
                        MIGRATION_86_87,
                        MIGRATION_87_88
                    )
                    .addCallback(DB_INIT_CALLBACK)
                    .build()
                    .also { INSTANCE = it }
            }
        }

        /**
         * Returns an empty list when getInstance has not run yet. Asking openHelper for the
         * writable database opens the file if needed, which can run pending migrations first.
         */
        fun listMissingDefaultPresetIds(): List<String> {
            val database = INSTANCE ?: return emptyList()
            val writableDb = database.openHelper.writableDatabase
            return ShippedPresetSeeder.listMissingDefaultPresetIds(writableDb)
        }

        /**
         * Returns the seeder's list of restored presets, with the same empty-list result before
         * getInstance has run.
         */
        fun restoreMissingDefaultPresets(): List<String> {
            val database = INSTANCE ?: return emptyList()
            val writableDb = database.openHelper.writableDatabase
            return ShippedPresetSeeder.restoreMissingDefaultPresets(writableDb).also { database.invalidationTracker.refreshVersionsAsync() }
        }

        /**
         * Follows restoreMissingDefaultPresets, except that the caller's choices map is passed to
         * the seeder.
         */
        fun applyDefaultPresetRestoreChoices(choices: Map<String, DefaultPresetRestoreChoice>): List<String> {
            val database = INSTANCE ?: return emptyList()
            val writableDb = database.openHelper.writableDatabase
            // The seeder writes past Room, so Room's observers are told of the change here.
            return ShippedPresetSeeder.applyRestoreChoices(writableDb, choices).also { database.invalidationTracker.refreshVersionsAsync() }
        }

        /** Runs the statements of a SQL asset and records it in the migration ledger. */
        private fun applySqlMigrationAsset(db: SupportSQLiteDatabase, assetPath: String) {
            // The elvis falls through to requireNotNull only when APP_CONTEXT is null.
            // requireNotNull then throws IllegalArgumentException with this message, which aborts
            // the migration.
            val appContext = APP_CONTEXT
                ?: requireNotNull(APP_CONTEXT) {
                    "App context must be initialized before applying SQL asset migrations"
                }
            // The whole asset is read as UTF-8 text, and use closes the stream even when reading
            // fails.
            val script = appContext.assets.open(assetPath).bufferedReader().use { it.readText() }
            // Drop SQL comment lines before splitting into statements.
            val sqlOnly = script.lineSequence()
                .filterNot { it.trim().startsWith("--") }
                .joinToString("\n")
            // The text is split at every ';', each piece is trimmed, and empty pieces are dropped,
            // so the empty tail after the final semicolon is not run. Only lines that start with
            // -- after trimming were removed above; -- later in a line stays part of the
            // statement. Statements run in file order, and a failing one throws before the ledger
            // row below is written.
            sqlOnly
                .split(";")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .forEach { statement -> db.execSQL(statement) }

            // Example: db/migration/V44__cleanup_envelopes.sql gives fileName
            // V44__cleanup_envelopes.sql, version 44, suffix cleanup_envelopes and checksum
            // cleanup-envelopes-v1.
            val fileName = assetPath.substringAfterLast('/')
            val migrationVersionMatch = Regex("^V(\\d+)__").find(fileName)
            // A file name without the V<digits>__ prefix still runs its statements but writes no
            // ledger row.
            if (migrationVersionMatch != null) {
                val version = migrationVersionMatch.groupValues[1].toInt()
                val suffix = fileName.removePrefix("V${migrationVersionMatch.groupValues[1]}__").removeSuffix(".sql")
                val checksum = "${suffix.replace('_', '-')}-v1"
                // INSERT OR IGNORE leaves any ledger row that already exists for this version
                // unchanged, including one the script itself inserted.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO app_schema_migrations(version, name, checksum, applied_at_ms, success)
                    VALUES ($version, '$fileName', '$checksum', CAST(strftime('%s','now') AS INTEGER) * 1000, 1)
                    """.trimIndent()
                )
            }
        }

        /**
         * Writes one ledger row for each version from 1 to upToVersionInclusive. Versions 35 to 38
         * get fixed names and checksums. Others get a zero-padded name: version 7 becomes
         * V07__legacy_room_inline with checksum legacy-room-inline-v7, and version 12 becomes
         * V12__legacy_room_inline.
         */
        private fun backfillLegacyMigrationHistory(db: SupportSQLiteDatabase, upToVersionInclusive: Int) {
            for (version in 1..upToVersionInclusive) {
                val name = when (version) {
                    35 -> "V35__legacy_room_chain_baseline"
                    36 -> "V36__create_app_schema_migrations"
                    37 -> "V37__asset_migration_bootstrap.sql"
                    38 -> "V38__legacy_chain_backfill_marker.sql"
                    else -> "V${version.toString().padStart(2, '0')}__legacy_room_inline"
                }
                val checksum = when (version) {
                    35 -> "legacy-room-inline-chain"
                    36 -> "create-ledger-table"
                    37 -> "asset-bootstrap-v1"
                    38 -> "legacy-chain-backfill-marker-v1"
                    else -> "legacy-room-inline-v$version"
                }

                // Values are bound as parameters. INSERT OR IGNORE keeps existing rows, so a
                // second call with the same range adds nothing.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO app_schema_migrations(version, name, checksum, applied_at_ms, success)
                    VALUES (?, ?, ?, CAST(strftime('%s','now') AS INTEGER) * 1000, 1)
                    """.trimIndent(),
                    arrayOf<Any>(version, name, checksum)
                )
            }
        }

        /**
         * Reads each notification that still holds an icon blob and stores each blob in resources
         * under its SHA-256 hex hash. It then points the notification's hash column at that
         * resource. Runs inside migration 28→29, while the blob columns still exist.
         */
        private fun backfillResourcesFromNotifications(db: SupportSQLiteDatabase) {
            val cursor = db.query(
                """
                SELECT id, capturedAt, postedAt, appIcon, largeIcon
                FROM notifications
                WHERE appIcon IS NOT NULL OR largeIcon IS NOT NULL
                """.trimIndent()
            )
            cursor.use {
                val idIndex = it.getColumnIndexOrThrow("id")
                val capturedAtIndex = it.getColumnIndexOrThrow("capturedAt")
                val postedAtIndex = it.getColumnIndexOrThrow("postedAt")
                val appIconIndex = it.getColumnIndexOrThrow("appIcon")
                val largeIconIndex = it.getColumnIndexOrThrow("largeIcon")

                while (it.moveToNext()) {
                    val notificationId = it.getLong(idIndex)
                    // lastUsedAt is the later of capturedAt and postedAt, but never below 0:
                    // capturedAt 900 and postedAt 1200 give 1200, and two negative values give 0.
                    val lastUsedAt = maxOf(it.getLong(capturedAtIndex), it.getLong(postedAtIndex), 0L)
                    val appIconBytes = if (it.isNull(appIconIndex)) null else it.getBlob(appIconIndex)
                    val largeIconBytes = if (it.isNull(largeIconIndex)) null else it.getBlob(largeIconIndex)

                    if (appIconBytes != null) {
                        // Identical blobs hash the same, so many notifications sharing one icon
                        // point at a single resources row. The first notification to insert that
                        // row sets its times.
                        val hash = sha256Hex(appIconBytes)
                        insertResourceIgnore(db, hash, appIconBytes, lastUsedAt)
                        // AND appIconHash IS NULL leaves an already set hash unchanged.
                        db.execSQL(
                            "UPDATE notifications SET appIconHash = ? WHERE id = ? AND appIconHash IS NULL",
                            arrayOf(hash, notificationId)
                        )
                    }

                    if (largeIconBytes != null) {
                        val hash = sha256Hex(largeIconBytes)
                        insertResourceIgnore(db, hash, largeIconBytes, lastUsedAt)
                        db.execSQL(
                            "UPDATE notifications SET largeIconHash = ? WHERE id = ? AND largeIconHash IS NULL",
                            arrayOf(hash, notificationId)
                        )
                    }
                }
            }
        }


        /**
         * Expands each single-chunk resource larger than chunkSize into consecutive chunk rows.
         * For a 50000-byte blob, chunk 0 is rewritten to the first 20480 bytes with lastChunk 2
         * and byteSize 20480. Chunks 1 and 2 are then inserted with 20480 and 9040 bytes. Each row
         * carries lastChunk 2 and the source row's mimeType and times.
         */
        private fun backfillChunkedLegacyResources(db: SupportSQLiteDatabase) {
            // Rows at or below this size are left untouched, because the loop skips rows with
            // byteSize <= chunkSize. A blob of exactly 20480 bytes therefore stays as one chunk.
            val chunkSize = 20480
            val cursor = db.query(
                """
                SELECT hash, content, mimeType, createdAt, lastUsedAt, byteSize, lastChunk
                FROM resources
                WHERE chunk = 0
                ORDER BY id
                """.trimIndent()
            )

            cursor.use {
                val hashIndex = it.getColumnIndexOrThrow("hash")
                val contentIndex = it.getColumnIndexOrThrow("content")
                val mimeIndex = it.getColumnIndexOrThrow("mimeType")
                val createdAtIndex = it.getColumnIndexOrThrow("createdAt")
                val lastUsedAtIndex = it.getColumnIndexOrThrow("lastUsedAt")
                val byteSizeIndex = it.getColumnIndexOrThrow("byteSize")
                val lastChunkIndex = it.getColumnIndexOrThrow("lastChunk")

                while (it.moveToNext()) {
                    // Rows already split, with lastChunk other than 0, are skipped, so a second
                    // run does not split them again. The size test uses the stored byteSize, while
                    // the split below uses the actual content length.
                    if (it.getInt(lastChunkIndex) != 0 || it.getLong(byteSizeIndex) <= chunkSize) continue
                    val hash = it.getString(hashIndex)
                    // A NULL content is treated as empty, and splitBytesIntoChunks turns that into
                    // one empty chunk.
                    val content = if (it.isNull(contentIndex)) ByteArray(0) else it.getBlob(contentIndex)
                    val mimeType = if (it.isNull(mimeIndex)) null else it.getString(mimeIndex)
                    val createdAt = it.getLong(createdAtIndex)
                    val lastUsedAt = it.getLong(lastUsedAtIndex)

                    val chunks = splitBytesIntoChunks(content, chunkSize)
                    val lastChunk = chunks.lastIndex

                    // Clean slate for this hash: remove any already-expanded chunks > 0.
                    db.execSQL(
                        "DELETE FROM resources WHERE hash = ? AND chunk > 0",
                        arrayOf<Any>(hash)
                    )

                    // firstOrNull never returns null here, since splitBytesIntoChunks returns at
                    // least one chunk. byteSize becomes the size of chunk 0 alone, not of the
                    // whole blob.
                    val firstChunk = chunks.firstOrNull() ?: ByteArray(0)
                    db.execSQL(
                        """
                        UPDATE resources
                        SET lastChunk = ?,
                            content = ?,
                            mimeType = ?,
                            byteSize = ?,
                            createdAt = ?,
                            lastUsedAt = ?
                        WHERE hash = ?
                          AND chunk = 0
                        """.trimIndent(),
                        arrayOf<Any?>(
                            lastChunk,
                            firstChunk,
                            mimeType,
                            firstChunk.size,
                            createdAt,
                            lastUsedAt,
                            hash
                        )
                    )

                    // For lastChunk 0 the range 1..0 is empty and nothing is inserted. INSERT OR
                    // IGNORE skips a (hash, chunk) pair that already exists under the unique
                    // index.
                    for (idx in 1..lastChunk) {
                        val part = chunks[idx]
                        db.execSQL(
                            """
                            INSERT OR IGNORE INTO resources(
                                hash,
                                chunk,
                                lastChunk,
                                content,
                                mimeType,
                                byteSize,
                                createdAt,
                                lastUsedAt
                            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                            """.trimIndent(),
                            arrayOf<Any?>(
                                hash,
                                idx,
                                lastChunk,
                                part,
                                mimeType,
                                part.size,
                                createdAt,
                                lastUsedAt
                            )
                        )
                    }
                }
            }
        }

        /**
         * Looks for each network and multi-chunk resource whose outbound envelopes are pending or
         * failed, with none acked or rejected. For each one it inserts an outbound envelope for
         * every chunk from 0 to lastChunk. Envelope rows are grouped by network and resourceId and
         * joined to the chunk-0 resources row for hash and lastChunk.
         */
        private fun backfillMissingOutboundResourceChunkEnvelopes(db: SupportSQLiteDatabase) {
            val sql = """
                SELECT
                    oe.networkId AS networkId,
                    oe.resourceId AS resourceId,
                    r.hash AS resourceHash,
                    r.lastChunk AS lastChunk,
                    MIN(oe.nextRetryAt) AS nextRetryAt,
                    MAX(CASE WHEN oe.state = 'pending' THEN 1 ELSE 0 END) AS hasPending,
                    MAX(CASE WHEN oe.state = 'failed' THEN 1 ELSE 0 END) AS hasFailed,
                    MAX(CASE WHEN oe.state = 'acked' THEN 1 ELSE 0 END) AS hasAcked,
                    MAX(CASE WHEN oe.state = 'rejected' THEN 1 ELSE 0 END) AS hasRejected
                FROM outbound_envelopes oe
                JOIN resources r
                  ON r.id = oe.resourceId
                 AND r.chunk = 0
                WHERE oe.resourceId IS NOT NULL
                GROUP BY oe.networkId, oe.resourceId, r.hash, r.lastChunk
                HAVING r.lastChunk > 0
                   AND hasAcked = 0
                   AND hasRejected = 0
                   AND (hasPending = 1 OR hasFailed = 1)
            """.trimIndent()

            // Each has* flag is 1 when at least one envelope in the group has that state and 0
            // otherwise. MIN picks the earliest nextRetryAt in the group, which every new chunk
            // envelope reuses.
            db.query(sql).use { cursor ->
                val iNetworkId = cursor.getColumnIndexOrThrow("networkId")
                val iResourceId = cursor.getColumnIndexOrThrow("resourceId")
                val iResourceHash = cursor.getColumnIndexOrThrow("resourceHash")
                val iLastChunk = cursor.getColumnIndexOrThrow("lastChunk")
                val iNextRetryAt = cursor.getColumnIndexOrThrow("nextRetryAt")
                val iHasPending = cursor.getColumnIndexOrThrow("hasPending")

                while (cursor.moveToNext()) {
                    val networkId = cursor.getString(iNetworkId)
                    val resourceId = cursor.getLong(iResourceId)
                    val resourceHash = cursor.getString(iResourceHash)
                    val lastChunk = cursor.getInt(iLastChunk)
                    val nextRetryAt = cursor.getLong(iNextRetryAt)
                    // A group with both pending and failed envelopes is backfilled as 'pending'.
                    val backfillState = if (cursor.getInt(iHasPending) == 1) "pending" else "failed"

                    for (chunk in 0..lastChunk) {
                        // Envelope ids follow res:<hash>:<chunk>, so hash ab12 with lastChunk 2
                        // yields res:ab12:0, res:ab12:1 and res:ab12:2. Each new row uses the
                        // group's resourceId, the chunk-0 row, with its own chunk number. INSERT
                        // OR IGNORE skips chunks whose envelope already exists on that network.
                        val envelopeId = "res:${resourceHash}:$chunk"
                        db.execSQL(
                            """
                            INSERT OR IGNORE INTO outbound_envelopes(
                                networkId,
                                envelopeId,
                                notificationId,
                                resourceId,
                                chunk,
                                state,
                                attemptCount,
                                nextRetryAt,
                                inFlightUntil,
                                lastAttemptAt,
                                outboundLastFallbackTier,
                                error
                            ) VALUES (?, ?, NULL, ?, ?, ?, 0, ?, NULL, NULL, NULL, NULL)
                            """.trimIndent(),
                            arrayOf<Any>(networkId, envelopeId, resourceId, chunk, backfillState, nextRetryAt)
                        )
                    }
                }
            }
        }

        /**
         * Cuts bytes into consecutive pieces of at most maxChunkSize bytes. Empty input returns
         * one empty piece rather than an empty list, so callers always get a chunk 0. 50000 bytes
         * at 20480 give pieces of 20480, 20480 and 9040.
         */
        private fun splitBytesIntoChunks(bytes: ByteArray, maxChunkSize: Int): List<ByteArray> {
            if (bytes.isEmpty()) {
                return listOf(ByteArray(0))
            }

            val chunks = ArrayList<ByteArray>()
            var start = 0
            while (start < bytes.size) {
                // minOf keeps the last piece from running past the end of the array.
                val end = minOf(start + maxChunkSize, bytes.size)
                chunks.add(bytes.copyOfRange(start, end))
                start = end
            }
            return chunks
        }

        /**
         * Inserts one resource row with mimeType fixed to image/png and with createdAt and
         * lastUsedAt both set to referenceTime. INSERT OR IGNORE leaves an existing row with the
         * same hash unchanged.
         */
        private fun insertResourceIgnore(
            db: SupportSQLiteDatabase,
            hash: String,
            content: ByteArray,
            referenceTime: Long
        ) {
            db.execSQL(
                """
                INSERT OR IGNORE INTO resources (hash, content, mimeType, byteSize, createdAt, lastUsedAt)
                VALUES (?, ?, ?, ?, ?, ?)
                """.trimIndent(),
                arrayOf<Any>(
                    hash,
                    content,
                    "image/png",
                    content.size,
                    referenceTime,
                    referenceTime
                )
            )
        }

        private fun sha256Hex(bytes: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
            // Each byte is formatted as two lowercase hex digits, with a negative byte shown as
            // its unsigned value (-1 becomes ff). The 32-byte digest therefore yields a
            // 64-character string.
            return digest.joinToString(separator = "") { b -> "%02x".format(b) }
        }
    }
}
