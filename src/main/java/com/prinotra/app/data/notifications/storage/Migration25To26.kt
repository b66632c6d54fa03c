/*
 * Splits per-network envelope state out of notifications into two new tables, outbound_envelopes
 * and inbound_envelopes, then rebuilds notifications without those columns. Both envelope tables
 * are filled from notifications before the rebuild, because the rebuild drops the columns they
 * read. notificationId in each envelope row holds the old notifications.id, and the rebuild copies
 * id unchanged, so the link still holds afterwards. The local device id passed to the constructor
 * decides which received notifications become inbound rows. Indexes are recreated last, because
 * dropping the old table drops its indexes too.
 */
package com.prinotra.app.data.notifications.storage

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * localDeviceId is bound as the single ? parameter of the inbound copy; getInstance reads it
 * before the database is built and passes it in.
 */
internal class Migration25To26(
    private val localDeviceId: String,
) : Migration(25, 26) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Foreign-key enforcement is set OFF here and back ON at the end, around the drop and
        // rename of notifications.
        db.execSQL("PRAGMA foreign_keys=OFF")

        db.execSQL(
            """
                CREATE TABLE IF NOT EXISTS outbound_envelopes (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    notificationId INTEGER NOT NULL,
                    networkId TEXT NOT NULL,
                    envelopeId TEXT NOT NULL,
                    state TEXT NOT NULL,
                    attemptCount INTEGER NOT NULL,
                    nextRetryAt INTEGER,
                    inFlightUntil INTEGER,
                    lastAttemptAt INTEGER,
                    outboundLastFallbackTier INTEGER,
                    error TEXT
                )
            """.trimIndent()
        )
        // Copies one outbound row for each notification that has both a networkId and an
        // outboundState. A missing envelopeId is replaced with 32 lowercase hex characters made
        // from 16 random bytes, which keeps envelopeId NOT NULL and distinct within a network.
        // NULLIF turns a stored retry time of 0 into NULL: NULLIF(0, 0) is NULL, while
        // NULLIF(1500, 0) stays 1500.
        db.execSQL(
            """
                INSERT INTO outbound_envelopes (
                    notificationId,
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
                    COALESCE(envelopeId, lower(hex(randomblob(16)))),
                    outboundState,
                    attemptCount,
                    NULLIF(nextRetryAt, 0),
                    inFlightUntil,
                    lastAttemptAt,
                    outboundLastFallbackTier,
                    error
                                    FROM notifications
                WHERE networkId IS NOT NULL
                  AND outboundState IS NOT NULL
            """.trimIndent()
        )

        db.execSQL(
            """
                CREATE TABLE IF NOT EXISTS inbound_envelopes (
                    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                    notificationId INTEGER,
                    networkId TEXT NOT NULL,
                    envelopeId TEXT NOT NULL,
                    state TEXT NOT NULL,
                    attemptCount INTEGER NOT NULL,
                    lastAttemptAt INTEGER,
                    error TEXT
                )
            """.trimIndent()
        )
        // Copies received notifications as inbound rows in state 'posted' with zero attempts. A
        // row qualifies only with a network, an envelope id, a deviceId other than the local one
        // and no outbound state. A NULL deviceId makes deviceId <> ? evaluate to NULL, so such
        // rows are not copied. This filter needs outboundState IS NULL and the outbound copy needs
        // NOT NULL, so no notification lands in both tables.
        db.execSQL(
            """
                INSERT INTO inbound_envelopes (
                    notificationId,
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
                    'posted',
                    0,
                    NULL,
                    NULL
                FROM notifications
                WHERE networkId IS NOT NULL
                  AND envelopeId IS NOT NULL
                  AND deviceId <> ?
                  AND outboundState IS NULL
            """.trimIndent(),
            arrayOf(localDeviceId)
        )

        // The rebuilt table keeps the notification content columns and drops networkId,
        // envelopeId, outboundState and the retry columns, which now live in the envelope tables.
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
                    isGroup INTEGER NOT NULL DEFAULT 0,
                    title TEXT,
                    text TEXT,
                    notificationStyle TEXT,
                    notificationColor INTEGER,
                    actions TEXT NOT NULL,
                    links TEXT NOT NULL,
                    appIcon BLOB,
                    largeIcon BLOB
                )
            """.trimIndent()
        )
        // id is copied explicitly so that envelope rows keep pointing at the same notifications.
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
                    appIcon,
                    largeIcon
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
                    appIcon,
                    largeIcon
                FROM notifications
            """.trimIndent()
        )
        db.execSQL("DROP TABLE notifications")
        // The rename needs the name notifications to be free, so the drop above must come first.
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
        // At most one outbound row per notification. The copy above produces one row per source
        // notification, so existing data already satisfies this unique index.
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_notificationId " +
                "ON outbound_envelopes(notificationId)"
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_state_nextRetryAt " +
                "ON outbound_envelopes(networkId, state, nextRetryAt)"
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_inFlightUntil ON outbound_envelopes(inFlightUntil)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_outbound_envelopes_envelopeId ON outbound_envelopes(envelopeId)")
        // Unique per network and envelope id. Migration 22→23 had already cleared duplicate pairs
        // to NULL, and those NULLs receive fresh random ids in the outbound copy.
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS index_outbound_envelopes_networkId_envelopeId " +
                "ON outbound_envelopes(networkId, envelopeId)"
        )
        // Inbound notificationId is nullable. SQLite treats NULLs as distinct in unique indexes,
        // so rows without a notification never collide here.
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_notificationId " +
                "ON inbound_envelopes(notificationId)"
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS index_inbound_envelopes_envelopeId ON inbound_envelopes(envelopeId)")
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS index_inbound_envelopes_networkId_envelopeId " +
                "ON inbound_envelopes(networkId, envelopeId)"
        )

        db.execSQL("PRAGMA foreign_keys=ON")
    }
}
