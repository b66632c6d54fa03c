/*
 * Implements the Room database for notifications, delivery envelopes, chunked resources, feed
 * filters, behaviors, interface translations and pins. createOpenHelper wraps a RoomOpenHelper
 * delegate that creates the thirteen tables in a new file, drops them on destructive migration,
 * turns on foreign keys at each open and checks every table against its expected shape before use.
 * The same thirteen table names also appear in dropAllTables, the invalidation tracker and
 * clearAllTables, so a table added in one place must be added in all of them. Each DAO accessor
 * builds one implementation per database instance on its first call and reuses it afterwards.
 */
package com.prinotra.app.data.notifications.storage;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.prinotra.app.data.language.storage.GuiElementDao;
import com.prinotra.app.data.language.storage.GuiElementDao_Impl;
import com.prinotra.app.data.language.storage.GuiLangDao;
import com.prinotra.app.data.language.storage.GuiLangDao_Impl;
import com.prinotra.app.data.language.storage.GuiTranslationDao;
import com.prinotra.app.data.language.storage.GuiTranslationDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database class that the Room builder instantiates; it supplies the open helper,
 * invalidation tracker, converter map and DAO singletons that the abstract NotiCleanDatabase
 * declares. The suppressed warnings cover the raw and deprecated Room APIs used below.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class NotiCleanDatabase_Impl extends NotiCleanDatabase {
  // Cached DAO, null until notificationDao() first runs. It is volatile so that a thread reading
  // it outside the lock sees either null or a fully built instance, never a partly constructed
  // one. The three DAO fields below follow the same rule with their own accessors.
  private volatile NotificationDao _notificationDao;

  private volatile GuiElementDao _guiElementDao;

  private volatile GuiLangDao _guiLangDao;

  private volatile GuiTranslationDao _guiTranslationDao;

  // Called by RoomDatabase during initialisation to get the helper that every read and write goes
  // through. It pairs the schema delegate with the identity hashes, wraps them in a RoomOpenHelper
  // callback, and asks the factory from the builder configuration to build the actual SQLite
  // helper.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The integer given to the delegate is the schema version that RoomOpenHelper compares with
    // the stored database version to decide between create, migrate or open. The two strings
    // passed after the delegate are the identity hash and the legacy hash; the first must equal
    // the value written into room_master_table in createAllTables, or opening an existing file
    // fails the identity check.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(88) {
      // Runs only when RoomOpenHelper creates a new database file, or after dropAllTables during a
      // destructive migration. notifications is created before behaviors even though it references
      // behaviors; SQLite accepts a foreign key to a table that does not exist yet and only checks
      // parents when rows change, so this order is valid.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // appliedBehaviorId uses ON DELETE SET NULL, so deleting behavior 'b1' keeps every
        // notification that had applied it and sets their appliedBehaviorId to NULL. The column
        // types, nullability and foreign key here must match the expected columns in
        // onValidateSchema exactly, or the next open reports a mismatch.
        db.execSQL("CREATE TABLE IF NOT EXISTS `notifications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `notificationKey` TEXT NOT NULL, `deviceId` TEXT, `sourceDeviceName` TEXT, `packageName` TEXT NOT NULL, `postedAt` INTEGER NOT NULL, `capturedAt` INTEGER NOT NULL, `removedAt` INTEGER, `groupKey` TEXT, `isGroup` INTEGER NOT NULL, `title` TEXT, `text` TEXT, `category` TEXT, `priority` INTEGER, `notificationStyle` TEXT, `channelId` TEXT, `notificationColor` INTEGER, `actions` TEXT NOT NULL, `links` TEXT NOT NULL, `debounceRate` INTEGER NOT NULL, `appliedBehaviorId` TEXT, `appIconHash` TEXT, `largeIconHash` TEXT, `bigPictureHash` TEXT, FOREIGN KEY(`appliedBehaviorId`) REFERENCES `behaviors`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_notificationKey` ON `notifications` (`notificationKey`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_packageName` ON `notifications` (`packageName`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_postedAt` ON `notifications` (`postedAt`)");
        // Composite index ordered notificationKey, deviceId, removedAt, postedAt, id. SQLite can
        // use an index by its leftmost columns, so it serves lookups on notificationKey alone, on
        // notificationKey with deviceId, and range or ordering work on the later columns once the
        // earlier ones are fixed.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_notificationKey_deviceId_removedAt_postedAt_id` ON `notifications` (`notificationKey`, `deviceId`, `removedAt`, `postedAt`, `id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_notificationKey_deviceId_id` ON `notifications` (`notificationKey`, `deviceId`, `id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_appIconHash` ON `notifications` (`appIconHash`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_largeIconHash` ON `notifications` (`largeIconHash`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_bigPictureHash` ON `notifications` (`bigPictureHash`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_channelId` ON `notifications` (`channelId`)");
        // Indexing the child column of a foreign key lets SQLite find the rows to update when a
        // behavior is deleted and SET NULL fires, instead of scanning the whole notifications
        // table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_appliedBehaviorId` ON `notifications` (`appliedBehaviorId`)");
        // Each row links to either a notification or a resource, both nullable. Deleting
        // notification 5 deletes every envelopes_out row whose notification_id is 5 through
        // CASCADE, while deleting a resource only sets resource_id to NULL and leaves the envelope
        // in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS `envelopes_out` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `network_id` TEXT NOT NULL, `key` TEXT NOT NULL, `notification_id` INTEGER, `resource_id` INTEGER, `priority` INTEGER NOT NULL, `state` TEXT NOT NULL, `attempt_count` INTEGER NOT NULL, `next_retry_at` INTEGER NOT NULL, `in_flight_until` INTEGER, `last_attempt_at` INTEGER, `last_fallback_tier` INTEGER, `error` TEXT, FOREIGN KEY(`notification_id`) REFERENCES `notifications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`resource_id`) REFERENCES `resources`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_envelopes_out_network_id_state_next_retry_at` ON `envelopes_out` (`network_id`, `state`, `next_retry_at`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_envelopes_out_priority_state_next_retry_at` ON `envelopes_out` (`priority`, `state`, `next_retry_at`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_envelopes_out_in_flight_until` ON `envelopes_out` (`in_flight_until`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_envelopes_out_key` ON `envelopes_out` (`key`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_envelopes_out_notification_id` ON `envelopes_out` (`notification_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_envelopes_out_resource_id` ON `envelopes_out` (`resource_id`)");
        // SQLite treats NULLs as distinct in a unique index. Two rows ('n1', NULL) for network_id
        // and notification_id are therefore both accepted, but a second ('n1', 5) is rejected, so
        // this permits at most one envelope per notification per network. The resource_id and key
        // indexes below follow the same rule.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_envelopes_out_network_id_notification_id` ON `envelopes_out` (`network_id`, `notification_id`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_envelopes_out_network_id_resource_id` ON `envelopes_out` (`network_id`, `resource_id`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_envelopes_out_network_id_key` ON `envelopes_out` (`network_id`, `key`)");
        // Mirrors envelopes_out without the retry, in-flight and fallback columns, with the same
        // CASCADE on notification_id, SET NULL on resource_id and the same three unique pairs per
        // network_id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `envelopes_in` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `network_id` TEXT NOT NULL, `key` TEXT NOT NULL, `notification_id` INTEGER, `resource_id` INTEGER, `priority` INTEGER NOT NULL, `state` TEXT NOT NULL, `attempt_count` INTEGER NOT NULL, `last_attempt_at` INTEGER, `error` TEXT, FOREIGN KEY(`notification_id`) REFERENCES `notifications`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`resource_id`) REFERENCES `resources`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_envelopes_in_key` ON `envelopes_in` (`key`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_envelopes_in_notification_id` ON `envelopes_in` (`notification_id`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_envelopes_in_resource_id` ON `envelopes_in` (`resource_id`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_envelopes_in_network_id_notification_id` ON `envelopes_in` (`network_id`, `notification_id`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_envelopes_in_network_id_resource_id` ON `envelopes_in` (`network_id`, `resource_id`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_envelopes_in_network_id_key` ON `envelopes_in` (`network_id`, `key`)");
        // Binary content is stored in rows identified by hash and chunk number; the unique (hash,
        // chunk) index allows a chunk number to appear only once per hash. byteSize, createdAt and
        // lastUsedAt are NOT NULL, so every insert must supply them.
        db.execSQL("CREATE TABLE IF NOT EXISTS `resources` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `hash` TEXT NOT NULL, `chunk` INTEGER NOT NULL, `lastChunk` INTEGER NOT NULL, `content` BLOB NOT NULL, `mimeType` TEXT, `byteSize` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `lastUsedAt` INTEGER NOT NULL)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_resources_hash_chunk` ON `resources` (`hash`, `chunk`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_resources_lastUsedAt` ON `resources` (`lastUsedAt`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_resources_hash_lastChunk` ON `resources` (`hash`, `lastChunk`)");
        // origin defaults to 'user' when an insert leaves it out; onValidateSchema expects the
        // default text "'user'" with the quotes, so changing this default means changing that
        // expected value too.
        db.execSQL("CREATE TABLE IF NOT EXISTS `filter_presets` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `origin` TEXT NOT NULL DEFAULT 'user')");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_filter_presets_name` ON `filter_presets` (`name`)");
        // Deleting a preset deletes its text clauses through CASCADE. The same holds for the
        // extended and state clause tables below, which each reference filter_presets by
        // preset_id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `filter_text_clauses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `preset_id` INTEGER NOT NULL, `or_index` INTEGER NOT NULL, `title` TEXT NOT NULL, `text` TEXT NOT NULL, FOREIGN KEY(`preset_id`) REFERENCES `filter_presets`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_filter_text_clauses_preset_id` ON `filter_text_clauses` (`preset_id`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `filter_extended_clauses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `preset_id` INTEGER NOT NULL, `or_index` INTEGER NOT NULL, `appPackages` TEXT NOT NULL, `categories` TEXT NOT NULL, `priorities` TEXT NOT NULL, `origins` TEXT NOT NULL, `deviceIds` TEXT NOT NULL, `channelIds` TEXT NOT NULL, `hasActions` TEXT NOT NULL, `actions` TEXT NOT NULL, `isGrouping` TEXT NOT NULL, FOREIGN KEY(`preset_id`) REFERENCES `filter_presets`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_filter_extended_clauses_preset_id` ON `filter_extended_clauses` (`preset_id`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `filter_state_clauses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `preset_id` INTEGER NOT NULL, `or_index` INTEGER NOT NULL, `states` TEXT NOT NULL, `keep` INTEGER NOT NULL, `behaviors` TEXT NOT NULL, `behaviorIds` TEXT NOT NULL, FOREIGN KEY(`preset_id`) REFERENCES `filter_presets`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_filter_state_clauses_preset_id` ON `filter_state_clauses` (`preset_id`)");
        // id is a TEXT primary key without AUTOINCREMENT, so callers must supply it. filterId uses
        // ON DELETE RESTRICT: deleting a preset that any behavior still points at fails at once
        // rather than cascading, and name must be unique across behaviors.
        db.execSQL("CREATE TABLE IF NOT EXISTS `behaviors` (`id` TEXT NOT NULL, `orderInList` INTEGER NOT NULL, `name` TEXT NOT NULL, `origin` TEXT NOT NULL DEFAULT 'user', `enabled` INTEGER NOT NULL, `stopOnMatch` INTEGER NOT NULL, `filterId` INTEGER NOT NULL, `handling` TEXT NOT NULL, `repostPriorityOverride` TEXT, `syncDirective` TEXT NOT NULL, `keepUntilManual` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`filterId`) REFERENCES `filter_presets`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_behaviors_orderInList` ON `behaviors` (`orderInList`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_behaviors_filterId` ON `behaviors` (`filterId`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_behaviors_name` ON `behaviors` (`name`)");
        // Keyed by the text key column with no indexes beyond the primary key; gui_translations
        // refers to this key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `gui_elements` (`key` TEXT NOT NULL, `context` TEXT NOT NULL, `android_resource_id` TEXT, `seed_android_resource_id` TEXT, `base_text` TEXT NOT NULL, `source_type` TEXT NOT NULL, `seed_context` TEXT NOT NULL, PRIMARY KEY(`key`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `gui_langs` (`tag` TEXT NOT NULL, `display_name` TEXT NOT NULL, `native_name` TEXT NOT NULL, `is_base` INTEGER NOT NULL, `installed_at` INTEGER NOT NULL, `source_dictionary_version` INTEGER NOT NULL, PRIMARY KEY(`tag`))");
        // The primary key is the pair (element_key, lang_tag), so each element has at most one
        // translation per language. Deleting either the element or the language deletes its
        // translations through CASCADE.
        db.execSQL("CREATE TABLE IF NOT EXISTS `gui_translations` (`element_key` TEXT NOT NULL, `lang_tag` TEXT NOT NULL, `text` TEXT, `source_type` TEXT NOT NULL, `state` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`element_key`, `lang_tag`), FOREIGN KEY(`element_key`) REFERENCES `gui_elements`(`key`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`lang_tag`) REFERENCES `gui_langs`(`tag`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_gui_translations_element_key` ON `gui_translations` (`element_key`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_gui_translations_lang_tag` ON `gui_translations` (`lang_tag`)");
        // Composite primary key over notificationKey and deviceId with no foreign key, so rows
        // here are not removed or changed when notifications rows are deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `pins` (`notificationKey` TEXT NOT NULL, `deviceId` TEXT NOT NULL, PRIMARY KEY(`notificationKey`, `deviceId`))");
        // RoomOpenHelper reads the identity hash back from this single-row table on later opens
        // and compares it with the hash it was built with. INSERT OR REPLACE on id 42 keeps only
        // one row even if this runs again.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '360ddae65a4eaff0c772ffc6e17183e3')");
      }

      // Called when a migration path is missing and the builder allows destructive migration; all
      // data is lost. After the drops, each registered callback gets onDestructiveMigration so it
      // can react before the tables are recreated.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `notifications`");
        db.execSQL("DROP TABLE IF EXISTS `envelopes_out`");
        db.execSQL("DROP TABLE IF EXISTS `envelopes_in`");
        db.execSQL("DROP TABLE IF EXISTS `resources`");
        db.execSQL("DROP TABLE IF EXISTS `filter_presets`");
        db.execSQL("DROP TABLE IF EXISTS `filter_text_clauses`");
        db.execSQL("DROP TABLE IF EXISTS `filter_extended_clauses`");
        db.execSQL("DROP TABLE IF EXISTS `filter_state_clauses`");
        db.execSQL("DROP TABLE IF EXISTS `behaviors`");
        db.execSQL("DROP TABLE IF EXISTS `gui_elements`");
        db.execSQL("DROP TABLE IF EXISTS `gui_langs`");
        db.execSQL("DROP TABLE IF EXISTS `gui_translations`");
        db.execSQL("DROP TABLE IF EXISTS `pins`");
        // mCallbacks is read once into a local and checked for null because no callbacks may have
        // been registered on the builder.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables on a newly created file and forwards the event to every
      // registered callback, for example to seed initial rows.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open after any create or migration step. mDatabase is set first so the
      // tracker and callbacks below work against this connection.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // Sets up the tracking that lets observers of the tables listed in
        // createInvalidationTracker be notified when those tables change.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Removes any full-text search sync triggers before migrations run so they cannot fire
      // against tables whose shape is changing.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing to restore after migration, since the invalidation tracker below registers no
      // full-text shadow tables.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Builds the expected layout of each table and compares it with what TableInfo.read finds in
      // the file. Tables are checked in a fixed order and the first mismatch returns an invalid
      // result naming the entity class with both layouts; RoomOpenHelper then refuses to open the
      // database. Only a full match of all thirteen tables reaches the valid result at the end.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // The map's initial capacity matches the column count but does not limit it. Each Column
        // takes name, SQL type, not-null flag, primary key position, default value text and
        // origin; position 1 marks id as the sole primary key column, and 0 means the column is
        // not part of the key.
        final HashMap<String, TableInfo.Column> _columnsNotifications = new HashMap<String, TableInfo.Column>(24);
        _columnsNotifications.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("notificationKey", new TableInfo.Column("notificationKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("sourceDeviceName", new TableInfo.Column("sourceDeviceName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("postedAt", new TableInfo.Column("postedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("capturedAt", new TableInfo.Column("capturedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("removedAt", new TableInfo.Column("removedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("groupKey", new TableInfo.Column("groupKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("isGroup", new TableInfo.Column("isGroup", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("category", new TableInfo.Column("category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("priority", new TableInfo.Column("priority", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("notificationStyle", new TableInfo.Column("notificationStyle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("channelId", new TableInfo.Column("channelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("notificationColor", new TableInfo.Column("notificationColor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("actions", new TableInfo.Column("actions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("links", new TableInfo.Column("links", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("debounceRate", new TableInfo.Column("debounceRate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("appliedBehaviorId", new TableInfo.Column("appliedBehaviorId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("appIconHash", new TableInfo.Column("appIconHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("largeIconHash", new TableInfo.Column("largeIconHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotifications.put("bigPictureHash", new TableInfo.Column("bigPictureHash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // ForeignKey arguments are parent table, ON DELETE action, ON UPDATE action, child columns
        // and parent columns; they must match the FOREIGN KEY clause in the CREATE TABLE statement
        // for notifications.
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotifications = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysNotifications.add(new TableInfo.ForeignKey("behaviors", "SET NULL", "NO ACTION", Arrays.asList("appliedBehaviorId"), Arrays.asList("id")));
        // Each Index gives name, unique flag, columns and sort orders. The names must equal those
        // in the CREATE INDEX statements, because an index that is missing, renamed or differs in
        // uniqueness makes the comparison fail.
        final HashSet<TableInfo.Index> _indicesNotifications = new HashSet<TableInfo.Index>(10);
        _indicesNotifications.add(new TableInfo.Index("index_notifications_notificationKey", false, Arrays.asList("notificationKey"), Arrays.asList("ASC")));
        _indicesNotifications.add(new TableInfo.Index("index_notifications_packageName", false, Arrays.asList("packageName"), Arrays.asList("ASC")));
        _indicesNotifications.add(new TableInfo.Index("index_notifications_postedAt", false, Arrays.asList("postedAt"), Arrays.asList("ASC")));
        _indicesNotifications.add(new TableInfo.Index("index_notifications_notificationKey_deviceId_removedAt_postedAt_id", false, Arrays.asList("notificationKey", "deviceId", "removedAt", "postedAt", "id"), Arrays.asList("ASC", "ASC", "ASC", "ASC", "ASC")));
        _indicesNotifications.add(new TableInfo.Index("index_notifications_notificationKey_deviceId_id", false, Arrays.asList("notificationKey", "deviceId", "id"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesNotifications.add(new TableInfo.Index("index_notifications_appIconHash", false, Arrays.asList("appIconHash"), Arrays.asList("ASC")));
        _indicesNotifications.add(new TableInfo.Index("index_notifications_largeIconHash", false, Arrays.asList("largeIconHash"), Arrays.asList("ASC")));
        _indicesNotifications.add(new TableInfo.Index("index_notifications_bigPictureHash", false, Arrays.asList("bigPictureHash"), Arrays.asList("ASC")));
        _indicesNotifications.add(new TableInfo.Index("index_notifications_channelId", false, Arrays.asList("channelId"), Arrays.asList("ASC")));
        _indicesNotifications.add(new TableInfo.Index("index_notifications_appliedBehaviorId", false, Arrays.asList("appliedBehaviorId"), Arrays.asList("ASC")));
        final TableInfo _infoNotifications = new TableInfo("notifications", _columnsNotifications, _foreignKeysNotifications, _indicesNotifications);
        // Reads the live table's columns, foreign keys and indexes from the open database so they
        // can be compared with the expected TableInfo built above.
        final TableInfo _existingNotifications = TableInfo.read(db, "notifications");
        if (!_infoNotifications.equals(_existingNotifications)) {
          // The message names the table and the entity class it maps to, then prints both layouts,
          // so a failed open shows exactly which column, key or index differs.
          return new RoomOpenHelper.ValidationResult(false, "notifications(com.prinotra.app.data.notifications.storage.NotificationEntity).\n"
                  + " Expected:\n" + _infoNotifications + "\n"
                  + " Found:\n" + _existingNotifications);
        }
        // Expected layout for envelopes_out: thirteen columns, two foreign keys with CASCADE on
        // notification_id and SET NULL on resource_id, and nine indexes.
        final HashMap<String, TableInfo.Column> _columnsEnvelopesOut = new HashMap<String, TableInfo.Column>(13);
        _columnsEnvelopesOut.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesOut.put("network_id", new TableInfo.Column("network_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesOut.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesOut.put("notification_id", new TableInfo.Column("notification_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesOut.put("resource_id", new TableInfo.Column("resource_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesOut.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesOut.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesOut.put("attempt_count", new TableInfo.Column("attempt_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesOut.put("next_retry_at", new TableInfo.Column("next_retry_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesOut.put("in_flight_until", new TableInfo.Column("in_flight_until", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesOut.put("last_attempt_at", new TableInfo.Column("last_attempt_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesOut.put("last_fallback_tier", new TableInfo.Column("last_fallback_tier", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesOut.put("error", new TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEnvelopesOut = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysEnvelopesOut.add(new TableInfo.ForeignKey("notifications", "CASCADE", "NO ACTION", Arrays.asList("notification_id"), Arrays.asList("id")));
        _foreignKeysEnvelopesOut.add(new TableInfo.ForeignKey("resources", "SET NULL", "NO ACTION", Arrays.asList("resource_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesEnvelopesOut = new HashSet<TableInfo.Index>(9);
        _indicesEnvelopesOut.add(new TableInfo.Index("index_envelopes_out_network_id_state_next_retry_at", false, Arrays.asList("network_id", "state", "next_retry_at"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesEnvelopesOut.add(new TableInfo.Index("index_envelopes_out_priority_state_next_retry_at", false, Arrays.asList("priority", "state", "next_retry_at"), Arrays.asList("ASC", "ASC", "ASC")));
        _indicesEnvelopesOut.add(new TableInfo.Index("index_envelopes_out_in_flight_until", false, Arrays.asList("in_flight_until"), Arrays.asList("ASC")));
        _indicesEnvelopesOut.add(new TableInfo.Index("index_envelopes_out_key", false, Arrays.asList("key"), Arrays.asList("ASC")));
        _indicesEnvelopesOut.add(new TableInfo.Index("index_envelopes_out_notification_id", false, Arrays.asList("notification_id"), Arrays.asList("ASC")));
        _indicesEnvelopesOut.add(new TableInfo.Index("index_envelopes_out_resource_id", false, Arrays.asList("resource_id"), Arrays.asList("ASC")));
        // The true flag marks this and the next two indexes as unique, matching the CREATE UNIQUE
        // INDEX statements; a plain index with the same name and columns would still fail
        // validation.
        _indicesEnvelopesOut.add(new TableInfo.Index("index_envelopes_out_network_id_notification_id", true, Arrays.asList("network_id", "notification_id"), Arrays.asList("ASC", "ASC")));
        _indicesEnvelopesOut.add(new TableInfo.Index("index_envelopes_out_network_id_resource_id", true, Arrays.asList("network_id", "resource_id"), Arrays.asList("ASC", "ASC")));
        _indicesEnvelopesOut.add(new TableInfo.Index("index_envelopes_out_network_id_key", true, Arrays.asList("network_id", "key"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoEnvelopesOut = new TableInfo("envelopes_out", _columnsEnvelopesOut, _foreignKeysEnvelopesOut, _indicesEnvelopesOut);
        final TableInfo _existingEnvelopesOut = TableInfo.read(db, "envelopes_out");
        if (!_infoEnvelopesOut.equals(_existingEnvelopesOut)) {
          return new RoomOpenHelper.ValidationResult(false, "envelopes_out(com.prinotra.app.data.notifications.storage.OutboundEnvelopeEntity).\n"
                  + " Expected:\n" + _infoEnvelopesOut + "\n"
                  + " Found:\n" + _existingEnvelopesOut);
        }
        // Expected layout for envelopes_in, which has ten columns and six indexes but the same two
        // foreign key rules as envelopes_out.
        final HashMap<String, TableInfo.Column> _columnsEnvelopesIn = new HashMap<String, TableInfo.Column>(10);
        _columnsEnvelopesIn.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesIn.put("network_id", new TableInfo.Column("network_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesIn.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesIn.put("notification_id", new TableInfo.Column("notification_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesIn.put("resource_id", new TableInfo.Column("resource_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesIn.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesIn.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesIn.put("attempt_count", new TableInfo.Column("attempt_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesIn.put("last_attempt_at", new TableInfo.Column("last_attempt_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEnvelopesIn.put("error", new TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEnvelopesIn = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysEnvelopesIn.add(new TableInfo.ForeignKey("notifications", "CASCADE", "NO ACTION", Arrays.asList("notification_id"), Arrays.asList("id")));
        _foreignKeysEnvelopesIn.add(new TableInfo.ForeignKey("resources", "SET NULL", "NO ACTION", Arrays.asList("resource_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesEnvelopesIn = new HashSet<TableInfo.Index>(6);
        _indicesEnvelopesIn.add(new TableInfo.Index("index_envelopes_in_key", false, Arrays.asList("key"), Arrays.asList("ASC")));
        _indicesEnvelopesIn.add(new TableInfo.Index("index_envelopes_in_notification_id", false, Arrays.asList("notification_id"), Arrays.asList("ASC")));
        _indicesEnvelopesIn.add(new TableInfo.Index("index_envelopes_in_resource_id", false, Arrays.asList("resource_id"), Arrays.asList("ASC")));
        _indicesEnvelopesIn.add(new TableInfo.Index("index_envelopes_in_network_id_notification_id", true, Arrays.asList("network_id", "notification_id"), Arrays.asList("ASC", "ASC")));
        _indicesEnvelopesIn.add(new TableInfo.Index("index_envelopes_in_network_id_resource_id", true, Arrays.asList("network_id", "resource_id"), Arrays.asList("ASC", "ASC")));
        _indicesEnvelopesIn.add(new TableInfo.Index("index_envelopes_in_network_id_key", true, Arrays.asList("network_id", "key"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoEnvelopesIn = new TableInfo("envelopes_in", _columnsEnvelopesIn, _foreignKeysEnvelopesIn, _indicesEnvelopesIn);
        final TableInfo _existingEnvelopesIn = TableInfo.read(db, "envelopes_in");
        if (!_infoEnvelopesIn.equals(_existingEnvelopesIn)) {
          return new RoomOpenHelper.ValidationResult(false, "envelopes_in(com.prinotra.app.data.notifications.storage.InboundEnvelopeEntity).\n"
                  + " Expected:\n" + _infoEnvelopesIn + "\n"
                  + " Found:\n" + _existingEnvelopesIn);
        }
        // Expected layout for resources, which has no foreign keys of its own and so gets an empty
        // set; the envelope tables hold the references to it.
        final HashMap<String, TableInfo.Column> _columnsResources = new HashMap<String, TableInfo.Column>(9);
        _columnsResources.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsResources.put("hash", new TableInfo.Column("hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsResources.put("chunk", new TableInfo.Column("chunk", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsResources.put("lastChunk", new TableInfo.Column("lastChunk", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsResources.put("content", new TableInfo.Column("content", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsResources.put("mimeType", new TableInfo.Column("mimeType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsResources.put("byteSize", new TableInfo.Column("byteSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsResources.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsResources.put("lastUsedAt", new TableInfo.Column("lastUsedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysResources = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesResources = new HashSet<TableInfo.Index>(3);
        // Unique over (hash, chunk), matching the unique index in createAllTables; the other two
        // indexes on this table are not unique.
        _indicesResources.add(new TableInfo.Index("index_resources_hash_chunk", true, Arrays.asList("hash", "chunk"), Arrays.asList("ASC", "ASC")));
        _indicesResources.add(new TableInfo.Index("index_resources_lastUsedAt", false, Arrays.asList("lastUsedAt"), Arrays.asList("ASC")));
        _indicesResources.add(new TableInfo.Index("index_resources_hash_lastChunk", false, Arrays.asList("hash", "lastChunk"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoResources = new TableInfo("resources", _columnsResources, _foreignKeysResources, _indicesResources);
        final TableInfo _existingResources = TableInfo.read(db, "resources");
        if (!_infoResources.equals(_existingResources)) {
          return new RoomOpenHelper.ValidationResult(false, "resources(com.prinotra.app.data.notifications.storage.ResourceEntity).\n"
                  + " Expected:\n" + _infoResources + "\n"
                  + " Found:\n" + _existingResources);
        }
        final HashMap<String, TableInfo.Column> _columnsFilterPresets = new HashMap<String, TableInfo.Column>(3);
        _columnsFilterPresets.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterPresets.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The default value is compared as the SQL text SQLite reports, including the quotes, so
        // 'user' here must stay in step with DEFAULT 'user' in the CREATE TABLE statement.
        _columnsFilterPresets.put("origin", new TableInfo.Column("origin", "TEXT", true, 0, "'user'", TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFilterPresets = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFilterPresets = new HashSet<TableInfo.Index>(1);
        _indicesFilterPresets.add(new TableInfo.Index("index_filter_presets_name", true, Arrays.asList("name"), Arrays.asList("ASC")));
        final TableInfo _infoFilterPresets = new TableInfo("filter_presets", _columnsFilterPresets, _foreignKeysFilterPresets, _indicesFilterPresets);
        final TableInfo _existingFilterPresets = TableInfo.read(db, "filter_presets");
        if (!_infoFilterPresets.equals(_existingFilterPresets)) {
          return new RoomOpenHelper.ValidationResult(false, "filter_presets(com.prinotra.app.data.notifications.storage.FeedFilterPresetEntity).\n"
                  + " Expected:\n" + _infoFilterPresets + "\n"
                  + " Found:\n" + _existingFilterPresets);
        }
        // Expected layout for filter_text_clauses; preset_id cascades from filter_presets, and the
        // preset_id index is the only one defined for the table.
        final HashMap<String, TableInfo.Column> _columnsFilterTextClauses = new HashMap<String, TableInfo.Column>(5);
        _columnsFilterTextClauses.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterTextClauses.put("preset_id", new TableInfo.Column("preset_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterTextClauses.put("or_index", new TableInfo.Column("or_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterTextClauses.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterTextClauses.put("text", new TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFilterTextClauses = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysFilterTextClauses.add(new TableInfo.ForeignKey("filter_presets", "CASCADE", "NO ACTION", Arrays.asList("preset_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesFilterTextClauses = new HashSet<TableInfo.Index>(1);
        _indicesFilterTextClauses.add(new TableInfo.Index("index_filter_text_clauses_preset_id", false, Arrays.asList("preset_id"), Arrays.asList("ASC")));
        final TableInfo _infoFilterTextClauses = new TableInfo("filter_text_clauses", _columnsFilterTextClauses, _foreignKeysFilterTextClauses, _indicesFilterTextClauses);
        final TableInfo _existingFilterTextClauses = TableInfo.read(db, "filter_text_clauses");
        if (!_infoFilterTextClauses.equals(_existingFilterTextClauses)) {
          return new RoomOpenHelper.ValidationResult(false, "filter_text_clauses(com.prinotra.app.data.notifications.storage.TextFilterEntity).\n"
                  + " Expected:\n" + _infoFilterTextClauses + "\n"
                  + " Found:\n" + _existingFilterTextClauses);
        }
        // Expected layout for filter_extended_clauses with twelve columns, all NOT NULL, and the
        // same CASCADE link to filter_presets as the other clause tables.
        final HashMap<String, TableInfo.Column> _columnsFilterExtendedClauses = new HashMap<String, TableInfo.Column>(12);
        _columnsFilterExtendedClauses.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterExtendedClauses.put("preset_id", new TableInfo.Column("preset_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterExtendedClauses.put("or_index", new TableInfo.Column("or_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterExtendedClauses.put("appPackages", new TableInfo.Column("appPackages", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterExtendedClauses.put("categories", new TableInfo.Column("categories", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterExtendedClauses.put("priorities", new TableInfo.Column("priorities", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterExtendedClauses.put("origins", new TableInfo.Column("origins", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterExtendedClauses.put("deviceIds", new TableInfo.Column("deviceIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterExtendedClauses.put("channelIds", new TableInfo.Column("channelIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterExtendedClauses.put("hasActions", new TableInfo.Column("hasActions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterExtendedClauses.put("actions", new TableInfo.Column("actions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterExtendedClauses.put("isGrouping", new TableInfo.Column("isGrouping", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFilterExtendedClauses = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysFilterExtendedClauses.add(new TableInfo.ForeignKey("filter_presets", "CASCADE", "NO ACTION", Arrays.asList("preset_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesFilterExtendedClauses = new HashSet<TableInfo.Index>(1);
        _indicesFilterExtendedClauses.add(new TableInfo.Index("index_filter_extended_clauses_preset_id", false, Arrays.asList("preset_id"), Arrays.asList("ASC")));
        final TableInfo _infoFilterExtendedClauses = new TableInfo("filter_extended_clauses", _columnsFilterExtendedClauses, _foreignKeysFilterExtendedClauses, _indicesFilterExtendedClauses);
        final TableInfo _existingFilterExtendedClauses = TableInfo.read(db, "filter_extended_clauses");
        if (!_infoFilterExtendedClauses.equals(_existingFilterExtendedClauses)) {
          return new RoomOpenHelper.ValidationResult(false, "filter_extended_clauses(com.prinotra.app.data.notifications.storage.ExtendedFilterEntity).\n"
                  + " Expected:\n" + _infoFilterExtendedClauses + "\n"
                  + " Found:\n" + _existingFilterExtendedClauses);
        }
        // Expected layout for filter_state_clauses; keep is stored as INTEGER while the other
        // value columns are TEXT.
        final HashMap<String, TableInfo.Column> _columnsFilterStateClauses = new HashMap<String, TableInfo.Column>(7);
        _columnsFilterStateClauses.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterStateClauses.put("preset_id", new TableInfo.Column("preset_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterStateClauses.put("or_index", new TableInfo.Column("or_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterStateClauses.put("states", new TableInfo.Column("states", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterStateClauses.put("keep", new TableInfo.Column("keep", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterStateClauses.put("behaviors", new TableInfo.Column("behaviors", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFilterStateClauses.put("behaviorIds", new TableInfo.Column("behaviorIds", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFilterStateClauses = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysFilterStateClauses.add(new TableInfo.ForeignKey("filter_presets", "CASCADE", "NO ACTION", Arrays.asList("preset_id"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesFilterStateClauses = new HashSet<TableInfo.Index>(1);
        _indicesFilterStateClauses.add(new TableInfo.Index("index_filter_state_clauses_preset_id", false, Arrays.asList("preset_id"), Arrays.asList("ASC")));
        final TableInfo _infoFilterStateClauses = new TableInfo("filter_state_clauses", _columnsFilterStateClauses, _foreignKeysFilterStateClauses, _indicesFilterStateClauses);
        final TableInfo _existingFilterStateClauses = TableInfo.read(db, "filter_state_clauses");
        if (!_infoFilterStateClauses.equals(_existingFilterStateClauses)) {
          return new RoomOpenHelper.ValidationResult(false, "filter_state_clauses(com.prinotra.app.data.notifications.storage.StateFilterEntity).\n"
                  + " Expected:\n" + _infoFilterStateClauses + "\n"
                  + " Found:\n" + _existingFilterStateClauses);
        }
        final HashMap<String, TableInfo.Column> _columnsBehaviors = new HashMap<String, TableInfo.Column>(11);
        // Primary key position 1 on a TEXT column marks id as the single-column text key declared
        // by PRIMARY KEY(`id`).
        _columnsBehaviors.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBehaviors.put("orderInList", new TableInfo.Column("orderInList", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBehaviors.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBehaviors.put("origin", new TableInfo.Column("origin", "TEXT", true, 0, "'user'", TableInfo.CREATED_FROM_ENTITY));
        _columnsBehaviors.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBehaviors.put("stopOnMatch", new TableInfo.Column("stopOnMatch", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBehaviors.put("filterId", new TableInfo.Column("filterId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBehaviors.put("handling", new TableInfo.Column("handling", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBehaviors.put("repostPriorityOverride", new TableInfo.Column("repostPriorityOverride", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBehaviors.put("syncDirective", new TableInfo.Column("syncDirective", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBehaviors.put("keepUntilManual", new TableInfo.Column("keepUntilManual", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBehaviors = new HashSet<TableInfo.ForeignKey>(1);
        // RESTRICT here must match ON DELETE RESTRICT in the CREATE TABLE statement; this rule is
        // what blocks deleting a preset that a behavior still uses.
        _foreignKeysBehaviors.add(new TableInfo.ForeignKey("filter_presets", "RESTRICT", "NO ACTION", Arrays.asList("filterId"), Arrays.asList("id")));
        final HashSet<TableInfo.Index> _indicesBehaviors = new HashSet<TableInfo.Index>(3);
        _indicesBehaviors.add(new TableInfo.Index("index_behaviors_orderInList", false, Arrays.asList("orderInList"), Arrays.asList("ASC")));
        _indicesBehaviors.add(new TableInfo.Index("index_behaviors_filterId", false, Arrays.asList("filterId"), Arrays.asList("ASC")));
        _indicesBehaviors.add(new TableInfo.Index("index_behaviors_name", true, Arrays.asList("name"), Arrays.asList("ASC")));
        final TableInfo _infoBehaviors = new TableInfo("behaviors", _columnsBehaviors, _foreignKeysBehaviors, _indicesBehaviors);
        final TableInfo _existingBehaviors = TableInfo.read(db, "behaviors");
        if (!_infoBehaviors.equals(_existingBehaviors)) {
          return new RoomOpenHelper.ValidationResult(false, "behaviors(com.prinotra.app.data.notifications.storage.SpecificBehaviorEntity).\n"
                  + " Expected:\n" + _infoBehaviors + "\n"
                  + " Found:\n" + _existingBehaviors);
        }
        // Expected layout for gui_elements, whose text key column is the primary key; no foreign
        // keys or extra indexes are expected.
        final HashMap<String, TableInfo.Column> _columnsGuiElements = new HashMap<String, TableInfo.Column>(7);
        _columnsGuiElements.put("key", new TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuiElements.put("context", new TableInfo.Column("context", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuiElements.put("android_resource_id", new TableInfo.Column("android_resource_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuiElements.put("seed_android_resource_id", new TableInfo.Column("seed_android_resource_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuiElements.put("base_text", new TableInfo.Column("base_text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuiElements.put("source_type", new TableInfo.Column("source_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuiElements.put("seed_context", new TableInfo.Column("seed_context", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGuiElements = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGuiElements = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGuiElements = new TableInfo("gui_elements", _columnsGuiElements, _foreignKeysGuiElements, _indicesGuiElements);
        final TableInfo _existingGuiElements = TableInfo.read(db, "gui_elements");
        if (!_infoGuiElements.equals(_existingGuiElements)) {
          return new RoomOpenHelper.ValidationResult(false, "gui_elements(com.prinotra.app.data.language.storage.GuiElementEntity).\n"
                  + " Expected:\n" + _infoGuiElements + "\n"
                  + " Found:\n" + _existingGuiElements);
        }
        // Expected layout for gui_langs, keyed by tag with no foreign keys or indexes.
        final HashMap<String, TableInfo.Column> _columnsGuiLangs = new HashMap<String, TableInfo.Column>(6);
        _columnsGuiLangs.put("tag", new TableInfo.Column("tag", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuiLangs.put("display_name", new TableInfo.Column("display_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuiLangs.put("native_name", new TableInfo.Column("native_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuiLangs.put("is_base", new TableInfo.Column("is_base", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuiLangs.put("installed_at", new TableInfo.Column("installed_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuiLangs.put("source_dictionary_version", new TableInfo.Column("source_dictionary_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGuiLangs = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGuiLangs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGuiLangs = new TableInfo("gui_langs", _columnsGuiLangs, _foreignKeysGuiLangs, _indicesGuiLangs);
        final TableInfo _existingGuiLangs = TableInfo.read(db, "gui_langs");
        if (!_infoGuiLangs.equals(_existingGuiLangs)) {
          return new RoomOpenHelper.ValidationResult(false, "gui_langs(com.prinotra.app.data.language.storage.GuiLangEntity).\n"
                  + " Expected:\n" + _infoGuiLangs + "\n"
                  + " Found:\n" + _existingGuiLangs);
        }
        final HashMap<String, TableInfo.Column> _columnsGuiTranslations = new HashMap<String, TableInfo.Column>(6);
        _columnsGuiTranslations.put("element_key", new TableInfo.Column("element_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Positions 1 and 2 give the order of the composite primary key, element_key then
        // lang_tag, matching PRIMARY KEY(`element_key`, `lang_tag`).
        _columnsGuiTranslations.put("lang_tag", new TableInfo.Column("lang_tag", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuiTranslations.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuiTranslations.put("source_type", new TableInfo.Column("source_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuiTranslations.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuiTranslations.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGuiTranslations = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysGuiTranslations.add(new TableInfo.ForeignKey("gui_elements", "CASCADE", "NO ACTION", Arrays.asList("element_key"), Arrays.asList("key")));
        _foreignKeysGuiTranslations.add(new TableInfo.ForeignKey("gui_langs", "CASCADE", "NO ACTION", Arrays.asList("lang_tag"), Arrays.asList("tag")));
        final HashSet<TableInfo.Index> _indicesGuiTranslations = new HashSet<TableInfo.Index>(2);
        _indicesGuiTranslations.add(new TableInfo.Index("index_gui_translations_element_key", false, Arrays.asList("element_key"), Arrays.asList("ASC")));
        _indicesGuiTranslations.add(new TableInfo.Index("index_gui_translations_lang_tag", false, Arrays.asList("lang_tag"), Arrays.asList("ASC")));
        final TableInfo _infoGuiTranslations = new TableInfo("gui_translations", _columnsGuiTranslations, _foreignKeysGuiTranslations, _indicesGuiTranslations);
        final TableInfo _existingGuiTranslations = TableInfo.read(db, "gui_translations");
        if (!_infoGuiTranslations.equals(_existingGuiTranslations)) {
          return new RoomOpenHelper.ValidationResult(false, "gui_translations(com.prinotra.app.data.language.storage.GuiTranslationEntity).\n"
                  + " Expected:\n" + _infoGuiTranslations + "\n"
                  + " Found:\n" + _existingGuiTranslations);
        }
        // Expected layout for pins: two NOT NULL text columns forming the composite primary key in
        // the order notificationKey then deviceId.
        final HashMap<String, TableInfo.Column> _columnsPins = new HashMap<String, TableInfo.Column>(2);
        _columnsPins.put("notificationKey", new TableInfo.Column("notificationKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPins.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPins = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPins = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPins = new TableInfo("pins", _columnsPins, _foreignKeysPins, _indicesPins);
        final TableInfo _existingPins = TableInfo.read(db, "pins");
        if (!_infoPins.equals(_existingPins)) {
          return new RoomOpenHelper.ValidationResult(false, "pins(com.prinotra.app.data.notifications.storage.PinnedStreamEntity).\n"
                  + " Expected:\n" + _infoPins + "\n"
                  + " Found:\n" + _existingPins);
        }
        // Reached only when all thirteen tables matched, which lets RoomOpenHelper continue the
        // open.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "360ddae65a4eaff0c772ffc6e17183e3", "7cf999c6b939a61aa2c19f5532050a06");
    // config.name is passed through unchanged; Room uses a null name for an in-memory database.
    // The callback attached here is the RoomOpenHelper that drives create, migrate, validate and
    // open.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // Uses the factory set on the database builder, so the concrete SQLite implementation is
    // chosen there rather than in this class.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists every table whose changes should notify observers. Both maps are empty because the
  // schema has no full-text shadow tables and no views; a new table left out of this list would
  // change without notifying any observer.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "notifications","envelopes_out","envelopes_in","resources","filter_presets","filter_text_clauses","filter_extended_clauses","filter_state_clauses","behaviors","gui_elements","gui_langs","gui_translations","pins");
  }

  // Empties every table in one transaction and then reclaims file space. It must be called off the
  // main thread, and a failure in any DELETE rolls back all of them because
  // setTransactionSuccessful is reached only after the last one.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Foreign key checks are deferred until commit, so tables can be emptied in this listed
      // order even though parents come before children. For example, notifications is deleted
      // before envelopes_out, which references it. This applies only to checks that SQLite allows
      // to be deferred: behaviors.filterId is ON DELETE RESTRICT, which fires at once, so behaviors
      // are emptied before filter_presets.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `notifications`");
      _db.execSQL("DELETE FROM `envelopes_out`");
      _db.execSQL("DELETE FROM `envelopes_in`");
      _db.execSQL("DELETE FROM `resources`");
      _db.execSQL("DELETE FROM `behaviors`");
      _db.execSQL("DELETE FROM `filter_presets`");
      _db.execSQL("DELETE FROM `filter_text_clauses`");
      _db.execSQL("DELETE FROM `filter_extended_clauses`");
      _db.execSQL("DELETE FROM `filter_state_clauses`");
      _db.execSQL("DELETE FROM `gui_elements`");
      _db.execSQL("DELETE FROM `gui_langs`");
      _db.execSQL("DELETE FROM `gui_translations`");
      _db.execSQL("DELETE FROM `pins`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. If the caller already holds an outer transaction,
      // the vacuum is skipped and the rows are gone but the file is not shrunk.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation needs, so Room can check
  // at build time that the builder supplied instances of any converters it requires.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(NotificationDao.class, NotificationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GuiElementDao.class, GuiElementDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GuiLangDao.class, GuiLangDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GuiTranslationDao.class, GuiTranslationDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Returns an empty set because this database declares no auto-migration specs.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns no auto-migrations; moving from an older schema version depends on migrations or
  // destructive fallback set on the builder.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking: the fast path returns the cached DAO without locking, and only the
  // first callers take the lock. If two threads both see null, the first inside the lock builds
  // the DAO and the second, entering after it, finds it set and returns the same instance.
  @Override
  public NotificationDao notificationDao() {
    if (_notificationDao != null) {
      return _notificationDao;
    } else {
      synchronized(this) {
        if(_notificationDao == null) {
          _notificationDao = new NotificationDao_Impl(this);
        }
        return _notificationDao;
      }
    }
  }

  // Same lazy pattern as notificationDao, guarded by the same lock on this database, so the DAO is
  // built at most once per instance.
  @Override
  public GuiElementDao guiElementDao() {
    if (_guiElementDao != null) {
      return _guiElementDao;
    } else {
      synchronized(this) {
        if(_guiElementDao == null) {
          _guiElementDao = new GuiElementDao_Impl(this);
        }
        return _guiElementDao;
      }
    }
  }

  // Lazily builds the language DAO under the shared lock on this database and returns the cached
  // instance on later calls.
  @Override
  public GuiLangDao guiLangDao() {
    if (_guiLangDao != null) {
      return _guiLangDao;
    } else {
      synchronized(this) {
        if(_guiLangDao == null) {
          _guiLangDao = new GuiLangDao_Impl(this);
        }
        return _guiLangDao;
      }
    }
  }

  // Lazily builds the translation DAO under the shared lock on this database; it is constructed
  // with this database just as the other three DAOs are.
  @Override
  public GuiTranslationDao guiTranslationDao() {
    if (_guiTranslationDao != null) {
      return _guiTranslationDao;
    } else {
      synchronized(this) {
        if(_guiTranslationDao == null) {
          _guiTranslationDao = new GuiTranslationDao_Impl(this);
        }
        return _guiTranslationDao;
      }
    }
  }
}
