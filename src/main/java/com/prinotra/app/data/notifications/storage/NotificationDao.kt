/*
 * Stores and queries captured notifications, their icon resources and the inbound and outbound
 * envelopes that carry them between devices, plus pins, feed filter presets and per-app behaviors,
 * all through one Room DAO. Notification reads append RECORD_STATE_COLUMNS so every returned
 * record carries attemptCount and keepUntilManual, and icon bytes are filled in afterwards by
 * resolveNotificationResources from resource chunks joined by hash. Outbound rows move from
 * pending or failed to claimed by a compare-and-set update, then to acked, failed or rejected
 * through the mark methods. Batched delete queries and normalize updates prune and repair the
 * tables, and the replace and cascade helpers delete old rows before inserting new ones.
 */
package com.prinotra.app.data.notifications.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Columns a NotificationRecord reads beside the notification row: no envelope attempt yet, and
 * keepUntilManual set while the stream (key and device) is pinned.
 */
private const val RECORD_STATE_COLUMNS =
    "0 AS attemptCount, EXISTS(SELECT 1 FROM pins AS p WHERE p.notificationKey = notifications.notificationKey " +
        "AND p.deviceId = COALESCE(notifications.deviceId, '')) AS keepUntilManual"

@Dao
interface NotificationDao {
    /**
     * With ABORT a constraint conflict makes Room throw instead of returning; on success the new
     * rowId is returned.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(notification: NotificationEntity): Long

    /**
     * Room returns -1 when IGNORE skips the row on a conflict, so callers can tell a new row from
     * an existing one without catching an exception.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnore(notification: NotificationEntity): Long

    /**
     * A -1 result here is what sends upsertResource into its update-in-place branch.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertResourceIgnore(resource: ResourceEntity): Long

    /**
     * Lets the same envelope be enqueued repeatedly without throwing; its links can then be set
     * with updateOutboundEnvelopeLinks.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertOutboundEnvelopeIgnore(envelope: OutboundEnvelopeEntity): Long

    /**
     * Both ids are written together, so passing null for one clears that link. Returns the number
     * of rows matched, 0 when no envelope has that network and key.
     */
    @Query("UPDATE outbound_envelopes SET notificationId = :notificationId, resourceId = :resourceId WHERE networkId = :networkId AND envelopeKey = :envelopeKey")
    suspend fun updateOutboundEnvelopeLinks(
        networkId: String,
        envelopeKey: String,
        notificationId: Long?,
        resourceId: Long?
    ): Int

    /**
     * Throwing counterpart of insertOutboundEnvelopeIgnore for callers that treat a duplicate as
     * an error.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertOutboundEnvelope(envelope: OutboundEnvelopeEntity): Long

    /**
     * Inbound counterpart of the ignoring insert; a repeat of an already stored envelope yields
     * -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertInboundEnvelopeIgnore(envelope: InboundEnvelopeEntity): Long

    /**
     * Same link update as the outbound version, applied to inbound_envelopes; a null argument
     * clears that link.
     */
    @Query("UPDATE inbound_envelopes SET notificationId = :notificationId, resourceId = :resourceId WHERE networkId = :networkId AND envelopeKey = :envelopeKey")
    suspend fun updateInboundEnvelopeLinks(
        networkId: String,
        envelopeKey: String,
        notificationId: Long?,
        resourceId: Long?
    ): Int

    /**
     * The state check means a posted or rejected row with the same key survives; the result is 0
     * both for a missing row and for a row in another state.
     */
    @Query("DELETE FROM inbound_envelopes WHERE networkId = :networkId AND envelopeKey = :envelopeKey AND state = 'failed'")
    suspend fun deleteFailedInboundEnvelope(networkId: String, envelopeKey: String): Int

    /**
     * A failed send increments the counter, e.g. attemptCount 2 becomes 3, and stores nextRetryAt,
     * which the claim queries compare with now. inFlightUntil is left as it is, so a later claim
     * also waits until that lease passes unless clearOutboundLease runs.
     */
    @Query(
        """
        UPDATE outbound_envelopes
        SET attemptCount = attemptCount + 1,
            state = 'failed',
            lastAttemptAt = :lastAttemptAt,
            nextRetryAt = :nextRetryAt,
            error = :error
        WHERE networkId = :networkId AND envelopeKey = :envelopeKey
        """
    )
    suspend fun markOutboundFailed(
        networkId: String,
        envelopeKey: String,
        nextRetryAt: Long,
        error: String,
        lastAttemptAt: Long
    )

    /**
     * The claim queries only take pending or failed rows, so a rejected row leaves the send queue
     * until one of the reactivate methods or requeueNotificationEnvelopeWithNewId changes its
     * state.
     */
    @Query(
        """
        UPDATE outbound_envelopes
        SET attemptCount = 0,
            state = 'rejected',
            lastAttemptAt = :lastAttemptAt,
            nextRetryAt = NULL,
            error = :error
        WHERE networkId = :networkId AND envelopeKey = :envelopeKey
        """
    )
    suspend fun markOutboundRejected(
        networkId: String,
        envelopeKey: String,
        error: String,
        lastAttemptAt: Long
    )

    /**
     * Acked also resets attemptCount and clears nextRetryAt and error.
     */
    @Query(
        """
        UPDATE outbound_envelopes
        SET attemptCount = 0,
            state = 'acked',
            lastAttemptAt = :lastAttemptAt,
            nextRetryAt = NULL,
            error = NULL
        WHERE networkId = :networkId AND envelopeKey = :envelopeKey
        """
    )
    suspend fun markOutboundAcked(networkId: String, envelopeKey: String, lastAttemptAt: Long)

    /**
     * Moves every claimed row, in all networks, to notifyPending, which the claim queries do not
     * pick up. Running this before normalizeUnlinkedOutboundRows lets that pass also reject former
     * claimed rows that lack a link. Returns the number of rows changed.
     */
    @Query("UPDATE outbound_envelopes SET state = 'notifyPending' WHERE state = 'claimed'")
    suspend fun normalizeTerminalOutboundRows(): Int

    /**
     * Recovery pass for outbound rows stuck in upload/notify states without both links: rows
     * already having both ids are left alone by the WHERE, so the first CASE branch never fires
     * here and every matched row becomes 'rejected'. An existing error is kept; only a null
     * one becomes 'missing_local_record'.
     */
    @Query(
        """
        UPDATE outbound_envelopes
        SET state = CASE
            WHEN notificationId IS NOT NULL AND resourceId IS NOT NULL THEN 'notifyPending'
            ELSE 'rejected'
        END,
        error = CASE
            WHEN notificationId IS NOT NULL AND resourceId IS NOT NULL THEN error
            ELSE COALESCE(error, 'missing_local_record')
        END
        WHERE state IN ('uploadPending', 'notifyPending') AND (notificationId IS NULL OR resourceId IS NULL)
        """
    )
    suspend fun normalizeUnlinkedOutboundRows(): Int

    /**
     * Re-derives every non-posted inbound row: it becomes 'posted' only if both linked ids still
     * exist in their tables, otherwise 'rejected'. Note this also turns 'failed' rows that still
     * have valid links into 'posted', and clears their error.
     */
    @Query(
        """
        UPDATE inbound_envelopes
        SET state = CASE
            WHEN notificationId IS NOT NULL
              AND resourceId IS NOT NULL
              AND notificationId IN (SELECT id FROM notifications)
              AND resourceId IN (SELECT id FROM resources)
            THEN 'posted'
            ELSE 'rejected'
        END,
        error = CASE
            WHEN notificationId IS NOT NULL
              AND resourceId IS NOT NULL
              AND notificationId IN (SELECT id FROM notifications)
              AND resourceId IN (SELECT id FROM resources)
            THEN NULL
            ELSE COALESCE(error, 'missing_local_record')
        END
        WHERE state != 'posted'
        """
    )
    suspend fun normalizePostedInboundEnvelopes(): Int

    /**
     * Unlike bumpInboundEnvelopeAttempt this writes absolute values, so the counter can be reset
     * and a null lastAttemptAt or error clears the stored one. Returns the rows matched.
     */
    @Query(
        """
        UPDATE inbound_envelopes
        SET state = :state,
            attemptCount = :attemptCount,
            lastAttemptAt = :lastAttemptAt,
            error = :error
        WHERE networkId = :networkId AND envelopeKey = :envelopeKey
        """
    )
    suspend fun setInboundEnvelopeStatus(
        networkId: String,
        envelopeKey: String,
        state: String,
        attemptCount: Int,
        lastAttemptAt: Long?,
        error: String?
    ): Int

    /**
     * Increments relative to the stored counter, e.g. 0 becomes 1 on the first attempt, while
     * state and error are overwritten with the given values.
     */
    @Query(
        """
        UPDATE inbound_envelopes
        SET attemptCount = attemptCount + 1,
            state = :state,
            lastAttemptAt = :lastAttemptAt,
            error = :error
        WHERE networkId = :networkId AND envelopeKey = :envelopeKey
        """
    )
    suspend fun bumpInboundEnvelopeAttempt(
        networkId: String,
        envelopeKey: String,
        state: String,
        lastAttemptAt: Long,
        error: String?
    ): Int

    /**
     * Compare-and-set claim: the row is taken only if it is pending or failed, its backoff has
     * elapsed and no unexpired lease exists. A result of 1 means this caller owns the send; 0
     * means another worker won or the row is not yet due.
     */
    @Query(
        """
        UPDATE outbound_envelopes
        SET state = 'claimed', inFlightUntil = :inFlightUntil
        WHERE networkId = :networkId
          AND envelopeKey = :envelopeKey
          AND (state = 'pending' OR state = 'failed')
          AND (nextRetryAt IS NULL OR nextRetryAt <= :now)
          AND (inFlightUntil IS NULL OR inFlightUntil <= :now)
        """
    )
    suspend fun tryClaimOutboundByEnvelope(
        networkId: String,
        envelopeKey: String,
        now: Long,
        inFlightUntil: Long
    ): Int

    /**
     * Only the lease is cleared; the state is unchanged, so a row still marked claimed stays out
     * of the claim queries, which match pending or failed.
     */
    @Query(
        """
        UPDATE outbound_envelopes
        SET inFlightUntil = NULL
        WHERE networkId = :networkId AND envelopeKey = :envelopeKey
        """
    )
    suspend fun clearOutboundLease(networkId: String, envelopeKey: String)

    /**
     * Revives a rejected row only when both links are present, since a row missing either of them
     * would be rejected again on send.
     */
    @Query(
        """
        UPDATE outbound_envelopes
        SET state = 'pending',
            nextRetryAt = :nextRetryAt
        WHERE networkId = :networkId
          AND envelopeKey = :envelopeKey
          AND state = 'rejected'
          AND notificationId IS NOT NULL
          AND resourceId IS NOT NULL
        """
    )
    suspend fun reactivateRejectedOutboundEnvelope(
        networkId: String,
        envelopeKey: String,
        nextRetryAt: Long
    ): Int

    /**
     * Matches by notification rather than by envelope key, so every row of that notification in
     * this network gets the new key, pending state, a zero counter and no error. Resource links
     * and inFlightUntil are kept, and rows in any state, acked included, are requeued.
     */
    @Query(
        """
        UPDATE outbound_envelopes
        SET envelopeKey = :newEnvelopeKey,
            state = 'pending',
            attemptCount = 0,
            nextRetryAt = :nextRetryAt,
            error = NULL
        WHERE networkId = :networkId
          AND notificationId = :notificationId
        """
    )
    suspend fun requeueNotificationEnvelopeWithNewId(
        networkId: String,
        notificationId: Long,
        newEnvelopeKey: String,
        nextRetryAt: Long
    ): Int

    /**
     * Revives all rejected rows of this network that point at the resource and still have a
     * notification, without naming a key. Returns how many rows went back to pending.
     */
    @Query(
        """
        UPDATE outbound_envelopes
        SET state = 'pending',
            nextRetryAt = :nextRetryAt
        WHERE networkId = :networkId
          AND state = 'rejected'
          AND resourceId = :resourceId
          AND notificationId IS NOT NULL
        """
    )
    suspend fun reactivateRejectedOutboundEnvelopeByResource(
        networkId: String,
        resourceId: Long,
        nextRetryAt: Long
    ): Int

    /**
     * Newest id first. Icon bytes are not loaded here; pass the list to
     * resolveNotificationResources to fill them.
     */
    @Query("SELECT *, $RECORD_STATE_COLUMNS FROM notifications ORDER BY id DESC")
    suspend fun getAll(): List<NotificationRecord>

    /**
     * LIMIT 1 without ORDER BY: when several devices or versions share the key, the query does not
     * fix which row comes back.
     */
    @Query("SELECT *, $RECORD_STATE_COLUMNS FROM notifications WHERE notificationKey = :notificationKey LIMIT 1")
    suspend fun getByKey(notificationKey: String): NotificationRecord?

    @Query("SELECT *, $RECORD_STATE_COLUMNS FROM notifications WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): NotificationRecord?

    suspend fun getByIdResolved(id: Long): NotificationRecord? {
        // A missing notification returns null before any resource lookup.
        val notification = getById(id) ?: return null
        // Fills appIcon, largeIcon and bigPicture from stored chunks where the row only carries
        // hashes.
        return resolveNotificationResources(notification)
    }

    /**
     * Looks the key up in outbound_envelopes only and ignores networkId, so the first matching row
     * of any network is used. An envelope with a null notificationId makes the outer id = NULL
     * match nothing, giving null.
     */
    @Query("SELECT *, $RECORD_STATE_COLUMNS FROM notifications WHERE id = (SELECT notificationId FROM outbound_envelopes WHERE envelopeKey = :envelopeKey LIMIT 1) LIMIT 1")
    suspend fun getByEnvelopeKey(envelopeKey: String): NotificationRecord?

    suspend fun getByEnvelopeKeyResolved(envelopeKey: String): NotificationRecord? {
        // Null when no outbound envelope with this key points to an existing notification.
        val notification = getByEnvelopeKey(envelopeKey) ?: return null
        return resolveNotificationResources(notification)
    }

    /**
     * Ordered by chunk number so the assembler receives the pieces in sequence.
     */
    @Query("SELECT * FROM resources WHERE hash = :hash ORDER BY chunk ASC")
    suspend fun getResourceChunksByHash(hash: String): List<ResourceEntity>

    /**
     * Null when no chunk with this hash and number exists; upsertResource relies on this to find
     * the row it just updated.
     */
    @Query("SELECT id FROM resources WHERE hash = :hash AND chunk = :chunk LIMIT 1")
    suspend fun getResourceIdByHashAndChunk(hash: String, chunk: Int): Long?

    @Query("SELECT * FROM resources WHERE id = :id LIMIT 1")
    suspend fun getResourceById(id: Long): ResourceEntity?

    @Query("SELECT * FROM resources WHERE hash = :hash AND chunk = :chunk LIMIT 1")
    suspend fun getResourceChunkByHashAndChunk(hash: String, chunk: Int): ResourceEntity?

    @Query(
        "SELECT hash, chunk, lastChunk FROM resources WHERE hash = :hash ORDER BY chunk ASC"
    )
    /**
     * Reads only hash, chunk and lastChunk, so the content blobs are not loaded when only the
     * chunk layout is needed.
     */
    suspend fun getResourceChunkRefsByHash(hash: String): List<ResourceChunkRef>

    /**
     * Loads every chunk of the hash and hands them to ResourceChunkAssembler; the result is null
     * whenever assemble returns null.
     */
    suspend fun getResourceByHash(hash: String): ResourceEntity? {
        val chunks = getResourceChunksByHash(hash)
        return ResourceChunkAssembler.assemble(hash, chunks)
    }

    /**
     * The answer is only whether assemble returned a non-null value; the assembled resource itself
     * is discarded here.
     */
    suspend fun assembleResourceIfComplete(hash: String): Boolean {
        val chunks = getResourceChunksByHash(hash)
        return ResourceChunkAssembler.assemble(hash, chunks) != null
    }

    /**
     * Two lookups: the envelope's resourceId, then that single resources row. Null when the
     * envelope is missing or has no resource linked, and the row is returned as stored, without
     * joining other chunks.
     */
    suspend fun getOutboundResourceByEnvelope(networkId: String, envelopeKey: String): ResourceEntity? {
        val meta = getOutboundEnvelopeMeta(networkId, envelopeKey) ?: return null
        val resourceId = meta.resourceId ?: return null
        return getResourceById(resourceId)
    }

    /**
     * Room re-runs the count and emits again whenever the resources table changes.
     */
    @Query("SELECT COUNT(*) FROM resources")
    fun observeResourceCount(): Flow<Long>

    /**
     * Rewrites the chunk identified by hash and chunk number while keeping its id, so envelope
     * rows pointing at that id stay linked. Returns the rows changed.
     */
    @Query(
        """
        UPDATE resources
        SET lastChunk = :lastChunk,
            content = :content,
            mimeType = :mimeType,
            byteSize = :byteSize,
            createdAt = :createdAt,
            lastUsedAt = :lastUsedAt
        WHERE hash = :hash AND chunk = :chunk
        """
    )
    suspend fun updateResourceByHashAndChunk(
        hash: String,
        chunk: Int,
        lastChunk: Int,
        content: ByteArray,
        mimeType: String?,
        byteSize: Int,
        createdAt: Long,
        lastUsedAt: Long
    ): Int

    /**
     * Only moves lastUsedAt forward, on every chunk of the hash: with a stored value of 500,
     * passing 400 changes nothing and returns 0, passing 600 updates it. This keeps used resources
     * past the cutoff of deleteObsoleteResourcesBatch.
     */
    @Query(
        """
        UPDATE resources
        SET lastUsedAt = :lastUsedAt
        WHERE hash = :hash
          AND :lastUsedAt > lastUsedAt
        """
    )
    suspend fun touchResourceLastUsedAt(hash: String, lastUsedAt: Long): Int

    /**
     * The caller's id is replaced by 0 before inserting. A -1 result means the insert was ignored
     * on a conflict, and the code then treats the row as already present under the same hash and
     * chunk.
     */
    suspend fun upsertResource(resource: ResourceEntity): Long {
        val rowId = insertResourceIgnore(resource.copy(id = 0))
        if (rowId != -1L) {
            return rowId
        }

        // The chunk already exists: update it in place and return its existing id.
        updateResourceByHashAndChunk(
            hash = resource.hash,
            chunk = resource.chunk,
            lastChunk = resource.lastChunk,
            content = resource.content,
            mimeType = resource.mimeType,
            byteSize = resource.byteSize,
            createdAt = resource.createdAt,
            lastUsedAt = resource.lastUsedAt
        )
        // If the conflict came from a row that cannot be found by hash and chunk, -1 is returned
        // instead of an id.
        return getResourceIdByHashAndChunk(resource.hash, resource.chunk) ?: -1L
    }

    /**
     * Deletes up to batchSize resource rows last used before the cutoff and referenced by nothing;
     * a caller can repeat it until it returns 0. Notifications hold resources by hash, so all
     * chunks of a referenced hash are kept, while envelopes hold one chunk each by id. With cutoff
     * 1000, an unreferenced row at 900 goes and one at exactly 1000 stays.
     */
    @Query(
        """
        DELETE FROM resources
        WHERE id IN (
            SELECT r.id
            FROM resources AS r
            WHERE r.lastUsedAt < :cutoff
            AND NOT EXISTS(
                SELECT 1
                FROM notifications AS n
                WHERE n.appIconHash = r.hash OR n.largeIconHash = r.hash OR n.bigPictureHash = r.hash
            )
            AND NOT EXISTS(
                SELECT 1
                FROM inbound_envelopes AS i
                WHERE i.resourceId = r.id
            )
            AND NOT EXISTS(
                SELECT 1
                FROM outbound_envelopes AS o
                WHERE o.resourceId = r.id
            )
            LIMIT :batchSize
        )
        """
    )
    suspend fun deleteObsoleteResourcesBatch(cutoff: Long, batchSize: Int): Int

    /**
     * Inline bytes on the record win; otherwise each non-null hash is assembled from its chunks. A
     * hash whose chunks cannot be assembled leaves that field null, and up to three separate chunk
     * loads run per record.
     */
    suspend fun resolveNotificationResources(record: NotificationRecord): NotificationRecord {
        val appIcon = record.appIcon ?: record.appIconHash?.let { getResourceByHash(it)?.content }
        val largeIcon = record.largeIcon ?: record.largeIconHash?.let { getResourceByHash(it)?.content }
        val bigPicture = record.bigPicture ?: record.bigPictureHash?.let { getResourceByHash(it)?.content }
        return record.copy(appIcon = appIcon, largeIcon = largeIcon, bigPicture = bigPicture)
    }

    /**
     * Batch form of the single-record resolver that loads each distinct hash once.
     */
    suspend fun resolveNotificationResources(records: List<NotificationRecord>): List<NotificationRecord> {
        // An empty list returns at once without querying resources.
        if (records.isEmpty()) {
            return records
        }

        // The set removes repeats, so 50 records sharing one app icon hash cause a single chunk
        // load for it.
        val hashes = buildSet {
            records.forEach { record ->
                record.appIconHash?.let(::add)
                record.largeIconHash?.let(::add)
                record.bigPictureHash?.let(::add)
            }
        }
        // Every collected hash is a key here, so resourceCache::get yields the assembled bytes, or
        // null when that hash could not be assembled.
        val resourceCache = hashes.associateWith { hash -> getResourceByHash(hash)?.content }
        // Inline bytes still take precedence over the cached ones, as in the single-record
        // version.
        return records.map { record ->
            record.copy(
                appIcon = record.appIcon ?: record.appIconHash?.let(resourceCache::get),
                largeIcon = record.largeIcon ?: record.largeIconHash?.let(resourceCache::get),
                bigPicture = record.bigPicture ?: record.bigPictureHash?.let(resourceCache::get)
            )
        }
    }

    /**
     * Sorted by postedAt, falling back to capturedAt when it is null. Room also watches the pins
     * table used in the state columns, so pinning or unpinning re-emits the list.
     */
    @Query("SELECT *, $RECORD_STATE_COLUMNS FROM notifications ORDER BY COALESCE(postedAt, capturedAt) DESC")
    fun observeAllLatest(): Flow<List<NotificationRecord>>

    /**
     * Same state columns as RECORD_STATE_COLUMNS, written against the alias n, plus uploadQueued,
     * which is 1 when any outbound envelope of the row is in uploadPending or notifyPending.
     * Because outbound_envelopes is read, envelope state changes also re-emit the feed.
     */
    @Query(
        """
        SELECT
            n.*,
            0 AS attemptCount,
            EXISTS(SELECT 1 FROM pins AS p WHERE p.notificationKey = n.notificationKey AND p.deviceId = COALESCE(n.deviceId, '')) AS keepUntilManual,
            CASE WHEN EXISTS(
                SELECT 1
                FROM outbound_envelopes AS o
                WHERE o.notificationId = n.id
                  AND o.state IN ('uploadPending', 'notifyPending')
            ) THEN 1 ELSE 0 END AS uploadQueued
        FROM notifications AS n
        ORDER BY COALESCE(n.postedAt, n.capturedAt) DESC
        """
    )
    fun observeFeedList(): Flow<List<NotificationRecord>>

    /**
     * Emits the row count again on each change to notifications.
     */
    @Query("SELECT COUNT(*) FROM notifications")
    fun observeCountAll(): Flow<Int>

    /**
     * This and the next two flows list distinct non-null values in ascending order; rows without
     * that value contribute nothing.
     */
    @Query("SELECT DISTINCT packageName FROM notifications WHERE packageName IS NOT NULL ORDER BY packageName ASC")
    fun observeDistinctSourcePackages(): Flow<List<String>>

    @Query("SELECT DISTINCT category FROM notifications WHERE category IS NOT NULL ORDER BY category ASC")
    fun observeDistinctCategories(): Flow<List<String>>

    @Query("SELECT DISTINCT channelId FROM notifications WHERE channelId IS NOT NULL ORDER BY channelId ASC")
    fun observeDistinctChannelIds(): Flow<List<String>>

    /**
     * The highest id for the stream wins. A null deviceId never equals the parameter, so such rows
     * are not returned.
     */
    @Query("SELECT *, $RECORD_STATE_COLUMNS FROM notifications WHERE notificationKey = :notificationKey AND deviceId = :deviceId ORDER BY id DESC LIMIT 1")
    suspend fun getLatestByKeyForDevice(notificationKey: String, deviceId: String): NotificationRecord?

    suspend fun getLatestByKeyForDeviceResolved(notificationKey: String, deviceId: String): NotificationRecord? {
        return getLatestByKeyForDevice(notificationKey, deviceId)?.let { resolveNotificationResources(it) }
    }

    /**
     * Picks the newest row that has at least one icon hash, skipping newer rows with none; in the
     * result one of the two hashes may still be null.
     */
    @Query("SELECT appIconHash, largeIconHash FROM notifications WHERE notificationKey = :notificationKey AND deviceId = :deviceId AND (appIconHash IS NOT NULL OR largeIconHash IS NOT NULL) ORDER BY id DESC LIMIT 1")
    suspend fun getLatestIconHashesByKeyForDevice(notificationKey: String, deviceId: String): IconHashes?

    @Query(
        """
        SELECT
            MAX(id) AS notificationId,
            COUNT(*) AS duplicateCount,
            MAX(COALESCE(postedAt, capturedAt)) - MIN(COALESCE(postedAt, capturedAt)) AS spanMs
        FROM notifications
        GROUP BY notificationKey, deviceId
        """
    )
    /**
     * One candidate per key and device group: the newest id, the row count and the spread between
     * earliest and latest effective time. Rows at 1000, 1500 and 4000 give duplicateCount 3 and
     * spanMs 3000. SQLite puts all null deviceIds of a key in one group.
     */
    suspend fun listLatestDebounceCandidates(): List<NotificationDebounceCandidate>

    /**
     * Reads the rate from the newest row of the stream; null when the stream has no rows.
     */
    @Query("SELECT debounceRate FROM notifications WHERE notificationKey = :notificationKey AND deviceId = :deviceId ORDER BY id DESC LIMIT 1")
    suspend fun getLatestStreamDebounceRate(notificationKey: String, deviceId: String): Int?

    @Query("SELECT COUNT(*) FROM notifications WHERE COALESCE(postedAt, capturedAt) >= :since")
    suspend fun countSince(since: Long): Int

    /**
     * Null when the table is empty, since MAX over no rows gives NULL.
     */
    @Query("SELECT MAX(COALESCE(postedAt, capturedAt)) FROM notifications")
    suspend fun getLastPostedAt(): Long?

    @Query(
        """
        SELECT channelId
        FROM notifications
        WHERE channelId IS NOT NULL
          AND packageName IN (:packages)
        GROUP BY channelId
        HAVING COUNT(DISTINCT packageName) >= :requiredPackages
        ORDER BY channelId ASC
        """
    )
    /**
     * A channel qualifies when it appears under at least requiredPackages distinct listed
     * packages. For packages a, b, c and requiredPackages 2, a channel seen in a and c is
     * returned, one seen only in b is not.
     */
    suspend fun listCommonChannelIdsForPackages(
        packages: List<String>,
        requiredPackages: Int
    ): List<String>

    /**
     * Writes a single row by id and returns 1, or 0 when that id is gone.
     */
    @Query(
        """
        UPDATE notifications
        SET debounceRate = :debounceRate
        WHERE id = :notificationId
        """
    )
    suspend fun setNotificationDebounceRate(notificationId: Long, debounceRate: Int): Int

    /**
     * Applies to every row with a non-zero rate; rows already at 0 are not rewritten or counted.
     */
    @Query("UPDATE notifications SET debounceRate = 0 WHERE debounceRate != 0")
    suspend fun resetLatestDebounceRates(): Int

    /**
     * Removes every notification row; their resources become deletable by
     * deleteObsoleteResourcesBatch once no envelope points at them and their lastUsedAt is older
     * than the cutoff.
     */
    @Query("DELETE FROM notifications")
    suspend fun clearAll()

    /**
     * Compares capturedAt strictly, so a row captured exactly at the cutoff stays; countOlderThan
     * uses the same condition.
     */
    @Query("DELETE FROM notifications WHERE capturedAt < :cutoff")
    suspend fun deleteOlderThan(cutoff: Long)

    /**
     * Only inbound envelopes are checked, so an outbound row with the same network and key does
     * not count.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM inbound_envelopes WHERE networkId = :networkId AND envelopeKey = :envelopeKey)")
    suspend fun existsByNetworkAndEnvelope(networkId: String, envelopeKey: String): Boolean

    /**
     * Null both when no such envelope exists and when it has no linked notification.
     */
    @Query("SELECT notificationId FROM inbound_envelopes WHERE networkId = :networkId AND envelopeKey = :envelopeKey LIMIT 1")
    suspend fun getInboundEnvelopeNotificationId(networkId: String, envelopeKey: String): Long?

    @Query("SELECT attemptCount FROM outbound_envelopes WHERE networkId = :networkId AND envelopeKey = :envelopeKey LIMIT 1")
    suspend fun getOutboundAttemptCount(networkId: String, envelopeKey: String): Int

    /**
     * Reads only the resource link and priority of one outbound envelope; null when the envelope
     * is missing.
     */
    @Query(
        """
        SELECT
            resourceId,
            priority
        FROM outbound_envelopes
        WHERE networkId = :networkId AND envelopeKey = :envelopeKey
        LIMIT 1
        """
    )
    suspend fun getOutboundEnvelopeMeta(networkId: String, envelopeKey: String): OutboundEnvelopeMeta?

    @Query("SELECT envelopeKey FROM inbound_envelopes WHERE networkId = :networkId AND state = 'failed' ORDER BY createdAt ASC, envelopeKey ASC")
    suspend fun listFailedInboundEnvelopeKeys(networkId: String): List<String>

    /**
     * Uses the same conditions as tryClaimOutboundByEnvelope, oldest first with the key as
     * tiebreak. Listing is not claiming: another worker may take a row between this read and the
     * claim, so the claim's result decides ownership. With now 1000, a row with nextRetryAt 1200
     * is not listed.
     */
    @Query(
        """
        SELECT networkId, envelopeKey
        FROM outbound_envelopes
        WHERE (state = 'pending' OR state = 'failed')
          AND (nextRetryAt IS NULL OR nextRetryAt <= :now)
          AND (inFlightUntil IS NULL OR inFlightUntil <= :now)
        ORDER BY createdAt ASC, envelopeKey ASC
        LIMIT :limit
        """
    )
    suspend fun findClaimableOutboundEnvelopes(now: Long, limit: Int): List<OutboundEnvelopeRef>

    /**
     * Drops the nextRetryAt check while still respecting an unexpired lease, so failed rows are
     * listed before their backoff ends.
     */
    @Query(
        """
        SELECT networkId, envelopeKey
        FROM outbound_envelopes
        WHERE (state = 'pending' OR state = 'failed')
          AND (inFlightUntil IS NULL OR inFlightUntil <= :now)
        ORDER BY createdAt ASC, envelopeKey ASC
        LIMIT :limit
        """
    )
    suspend fun findClaimableOutboundEnvelopesIgnoringBackoff(now: Long, limit: Int): List<OutboundEnvelopeRef>

    /**
     * Claim counterpart of the backoff-ignoring search; a result of 1 means this caller took the
     * row.
     */
    @Query(
        """
        UPDATE outbound_envelopes
        SET state = 'claimed', inFlightUntil = :inFlightUntil
        WHERE networkId = :networkId
          AND envelopeKey = :envelopeKey
          AND (state = 'pending' OR state = 'failed')
          AND (inFlightUntil IS NULL OR inFlightUntil <= :now)
        """
    )
    suspend fun tryClaimOutboundByEnvelopeIgnoringBackoff(
        networkId: String,
        envelopeKey: String,
        now: Long,
        inFlightUntil: Long
    ): Int

    /**
     * True only when that envelope's priority is HIGH or MAX; a missing envelope gives false.
     */
    @Query(
        """
        SELECT EXISTS(
            SELECT 1
            FROM outbound_envelopes
            WHERE networkId = :networkId
              AND envelopeKey = :envelopeKey
              AND priority IN ('HIGH', 'MAX')
        )
        """
    )
    suspend fun isOutboundNotificationHighFrequencyCandidate(networkId: String, envelopeKey: String): Boolean

    /**
     * Priorities without failed rows are absent from the result rather than reported with a count
     * of 0.
     */
    @Query(
        """
        SELECT priority, COUNT(*) AS cnt
        FROM inbound_envelopes
        WHERE networkId = :networkId AND state = 'failed'
        GROUP BY priority
        """
    )
    suspend fun countInboundFailedByPriority(networkId: String): List<PriorityCount>

    /**
     * Counts across all networks; claimed, acked and rejected rows are not included.
     */
    @Query("SELECT COUNT(*) FROM outbound_envelopes WHERE state = 'pending' OR state = 'failed'")
    suspend fun countPendingOutboundEnvelopes(): Int

    /**
     * Same condition as deleteOlderThan, so it tells how many rows that call would remove.
     */
    @Query("SELECT COUNT(*) FROM notifications WHERE capturedAt < :cutoff")
    suspend fun countOlderThan(cutoff: Long): Int

    @Query("SELECT COUNT(DISTINCT id) FROM notifications")
    suspend fun countAll(): Int

    /**
     * Rows from the local device and rows without a deviceId are left out.
     */
    @Query("SELECT DISTINCT deviceId FROM notifications WHERE deviceId IS NOT NULL AND deviceId != :localDeviceId ORDER BY deviceId ASC")
    fun observeDistinctExternalDeviceIds(localDeviceId: String): Flow<List<String>>

    /**
     * One option per external device with its latest effective time, most recently active device
     * first.
     */
    @Query(
        """
        SELECT deviceId AS deviceId, MAX(COALESCE(postedAt, capturedAt)) AS lastNotificationAt
        FROM notifications
        WHERE deviceId IS NOT NULL AND deviceId != :localDeviceId
        GROUP BY deviceId
        ORDER BY lastNotificationAt DESC
        """
    )
    fun observeExternalDeviceOptions(localDeviceId: String): Flow<List<ExternalDeviceOption>>

    /**
     * Merges both directions into one list. Column names come from the first SELECT, and fields of
     * the other direction are NULL: inbound rows have no outboundState, nextRetryAt, inFlightUntil
     * or fallback tier, outbound rows no inboundState. UNION ALL keeps both rows when a
     * notification has envelopes in both tables.
     */
    @Query(
        """
        SELECT notificationId, networkId, envelopeKey, NULL AS inboundState, state AS outboundState, attemptCount,
            nextRetryAt, inFlightUntil, lastAttemptAt, outboundLastFallbackTier, priority AS envelopePriority, error
        FROM outbound_envelopes
        WHERE notificationId IS NOT NULL
        UNION ALL
        SELECT notificationId, networkId, envelopeKey, state, NULL, attemptCount,
            NULL, NULL, lastAttemptAt, NULL, priority, error
        FROM inbound_envelopes
        WHERE notificationId IS NOT NULL
        """
    )
    fun observeFeedEnvelopeSummaries(): Flow<List<FeedEnvelopeSummary>>

    /**
     * COUNT only counts non-null values, and each CASE yields NULL outside its state, so three
     * posted rows and one failed row give received 3 and failed 1.
     */
    @Query(
        """
        SELECT
            COUNT(CASE WHEN state = 'posted' THEN 1 END) AS received,
            COUNT(CASE WHEN state = 'failed' THEN 1 END) AS failed
        FROM inbound_envelopes
        WHERE networkId = :networkId
        """
    )
    fun observeInboundLocalMetrics(networkId: String): Flow<InboundLocalMetrics>

    /**
     * inFlight counts claimed rows; pending rows are split by their priority.
     */
    @Query(
        """
        SELECT
            COUNT(CASE WHEN state = 'acked' THEN 1 END) AS acked,
            COUNT(CASE WHEN state = 'claimed' THEN 1 END) AS inFlight,
            COUNT(CASE WHEN state = 'rejected' THEN 1 END) AS rejected,
            COUNT(CASE WHEN state = 'pending' AND priority = 2 THEN 1 END) AS pendingPriority2,
            COUNT(CASE WHEN state = 'pending' AND priority = 1 THEN 1 END) AS pendingPriority1,
            COUNT(CASE WHEN state = 'pending' AND priority = 0 THEN 1 END) AS pendingPriority0,
            COUNT(CASE WHEN state = 'failed' THEN 1 END) AS failed
        FROM outbound_envelopes
        WHERE networkId = :networkId
        """
    )
    /**
     * Priority is compared with the integers 2, 1 and 0 here; pending rows holding any other
     * priority value fall into none of the three pending counts.
     */
    fun observeOutboundQueueHomeMetrics(networkId: String): Flow<OutboundQueueHomeMetrics>

    /**
     * Removes every notification captured from that package, on all devices.
     */
    @Query("DELETE FROM notifications WHERE packageName = :packageName")
    suspend fun deleteByPackage(packageName: String)

    /**
     * Deletes up to batchSize inbound rows of other networks created before the cutoff whose state
     * is none of posted, failed or rejected; a caller can repeat it until it returns 0.
     */
    @Query(
        """
        DELETE FROM inbound_envelopes
        WHERE id IN (
            SELECT envelopeEntry.id
            FROM inbound_envelopes AS envelopeEntry
            WHERE envelopeEntry.networkId != :currentNetworkId
              AND envelopeEntry.state != 'posted'
              AND envelopeEntry.state != 'failed'
              AND envelopeEntry.state != 'rejected'
              AND envelopeEntry.createdAt < :cutoff
            LIMIT :batchSize
        )
        """
    )
    suspend fun deleteStaleNonCurrentInboundBatch(
        currentNetworkId: String,
        cutoff: Long,
        batchSize: Int
    ): Int

    /**
     * Same filter as the non-current variant but for the current network, so the two together
     * cover every network.
     */
    @Query(
        """
        DELETE FROM inbound_envelopes
        WHERE id IN (
            SELECT envelopeEntry.id
            FROM inbound_envelopes AS envelopeEntry
            WHERE envelopeEntry.networkId = :currentNetworkId
              AND envelopeEntry.state != 'posted'
              AND envelopeEntry.state != 'failed'
              AND envelopeEntry.state != 'rejected'
              AND envelopeEntry.createdAt < :cutoff
            LIMIT :batchSize
        )
        """
    )
    suspend fun deleteStaleCurrentInboundBatch(
        currentNetworkId: String,
        cutoff: Long,
        batchSize: Int
    ): Int

    /**
     * Outbound rows in acked, failed or rejected are kept; rows of other networks in any other
     * state, such as pending or claimed, are deleted once older than the cutoff.
     */
    @Query(
        """
        DELETE FROM outbound_envelopes
        WHERE id IN (
            SELECT outboundEntry.id
            FROM outbound_envelopes AS outboundEntry
            WHERE outboundEntry.networkId != :currentNetworkId
              AND outboundEntry.state != 'acked'
              AND outboundEntry.state != 'failed'
              AND outboundEntry.state != 'rejected'
              AND outboundEntry.createdAt < :cutoff
            LIMIT :batchSize
        )
        """
    )
    suspend fun deleteStaleNonCurrentOutboundBatch(
        currentNetworkId: String,
        cutoff: Long,
        batchSize: Int
    ): Int

    /**
     * Current-network counterpart of the outbound stale delete, with the same kept states.
     */
    @Query(
        """
        DELETE FROM outbound_envelopes
        WHERE id IN (
            SELECT outboundEntry.id
            FROM outbound_envelopes AS outboundEntry
            WHERE outboundEntry.networkId = :currentNetworkId
              AND outboundEntry.state != 'acked'
              AND outboundEntry.state != 'failed'
              AND outboundEntry.state != 'rejected'
              AND outboundEntry.createdAt < :cutoff
            LIMIT :batchSize
        )
        """
    )
    suspend fun deleteStaleCurrentOutboundBatch(
        currentNetworkId: String,
        cutoff: Long,
        batchSize: Int
    ): Int

    /**
     * Removes unlinked inbound rows regardless of state or age.
     */
    @Query("DELETE FROM inbound_envelopes WHERE notificationId IS NULL")
    suspend fun deleteUnlinkedInbound(): Int

    /**
     * Same removal for outbound rows without a notification, whatever their state.
     */
    @Query("DELETE FROM outbound_envelopes WHERE notificationId IS NULL")
    suspend fun deleteUnlinkedOutbound(): Int

    // Removes older rows of a stream that already has a newer row for the same key and device.
    @Query(
        """
        DELETE FROM notifications
        WHERE id IN (
            SELECT n.id
            FROM notifications AS n
            WHERE EXISTS(
                SELECT 1
                FROM notifications AS newer
                WHERE newer.notificationKey = n.notificationKey
                  AND newer.deviceId = n.deviceId
                  AND newer.id > n.id
            )
            LIMIT :batchSize
        )
        """
    )
    /**
     * For ids 4, 7 and 9 in one stream, 4 and 7 are deleted. A null deviceId never satisfies
     * newer.deviceId = n.deviceId, so rows without a device are not pruned.
     */
    suspend fun deleteObsoleteVersionsBatch(batchSize: Int): Int

    /**
     * Counts all stored versions of one stream; rows whose deviceId is null are not matched.
     */
    @Query("SELECT COUNT(*) FROM notifications WHERE notificationKey = :notificationKey AND deviceId = :deviceId")
    suspend fun countVersionsForStream(notificationKey: String, deviceId: String): Int

    /**
     * Each window counts rows whose effective time is at or after its bound; outside the window
     * the CASE yields NULL, which COUNT skips. The != test on packageName also drops rows whose
     * packageName is null.
     */
    @Query(
        """
        SELECT
            COUNT(DISTINCT CASE WHEN COALESCE(postedAt, capturedAt) >= :oneHourAgo THEN id END) AS lastHourCount,
            COUNT(DISTINCT CASE WHEN COALESCE(postedAt, capturedAt) >= :oneDayAgo THEN id END) AS lastDayCount,
            COUNT(DISTINCT CASE WHEN COALESCE(postedAt, capturedAt) >= :oneWeekAgo THEN id END) AS lastWeekCount,
            COUNT(DISTINCT id) AS totalCount,
            MAX(COALESCE(postedAt, capturedAt)) AS lastPostedAt
        FROM notifications
        WHERE packageName != :packageName
          AND deviceId = :deviceId
        """
    )
    suspend fun getSummaryStatsForDevice(
        packageName: String,
        deviceId: String,
        oneHourAgo: Long,
        oneDayAgo: Long,
        oneWeekAgo: Long
    ): NotificationSummaryStats?

    @Query(
        """
        SELECT
            COUNT(DISTINCT CASE WHEN COALESCE(postedAt, capturedAt) >= :oneHourAgo THEN id END) AS lastHourCount,
            COUNT(DISTINCT CASE WHEN COALESCE(postedAt, capturedAt) >= :oneDayAgo THEN id END) AS lastDayCount,
            COUNT(DISTINCT CASE WHEN COALESCE(postedAt, capturedAt) >= :oneWeekAgo THEN id END) AS lastWeekCount,
            COUNT(DISTINCT id) AS totalCount,
            MAX(COALESCE(postedAt, capturedAt)) AS lastPostedAt
        FROM notifications
        WHERE packageName != :packageName
          AND deviceId IN (:includedDeviceIds)
        """
    )
    /**
     * Same aggregation as the single-device query, limited to the listed device ids.
     */
    suspend fun getSummaryStatsFromIncludedDevices(
        packageName: String,
        includedDeviceIds: List<String>,
        oneHourAgo: Long,
        oneDayAgo: Long,
        oneWeekAgo: Long
    ): NotificationSummaryStats?

    @Query(
        """
        SELECT
            COUNT(DISTINCT CASE WHEN COALESCE(postedAt, capturedAt) >= :oneHourAgo THEN id END) AS lastHourCount,
            COUNT(DISTINCT CASE WHEN COALESCE(postedAt, capturedAt) >= :oneDayAgo THEN id END) AS lastDayCount,
            COUNT(DISTINCT CASE WHEN COALESCE(postedAt, capturedAt) >= :oneWeekAgo THEN id END) AS lastWeekCount,
            COUNT(DISTINCT id) AS totalCount,
            MAX(COALESCE(postedAt, capturedAt)) AS lastPostedAt
        FROM notifications
        WHERE packageName != :packageName
          AND deviceId != :deviceId
          AND deviceId NOT IN (:excludedDeviceIds)
        """
    )
    /**
     * Drops the given device and every listed one; rows with a null deviceId are dropped too,
     * since both comparisons yield NULL for them.
     */
    suspend fun getSummaryStatsFromOtherDevices(
        packageName: String,
        deviceId: String,
        excludedDeviceIds: List<String>,
        oneHourAgo: Long,
        oneDayAgo: Long,
        oneWeekAgo: Long
    ): NotificationSummaryStats?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertPin(pin: PinnedStreamEntity)

    /**
     * Removes the pin, so keepUntilManual turns false on later reads of that stream.
     */
    @Query("DELETE FROM pins WHERE notificationKey = :notificationKey AND deviceId = :deviceId")
    suspend fun deletePin(notificationKey: String, deviceId: String)

    /**
     * Only user presets match; a system preset with the same name is ignored.
     */
    @Query("SELECT id FROM feed_filter_presets WHERE name = :name AND origin = 'user' LIMIT 1")
    suspend fun getUserFeedFilterPresetIdByName(name: String): Long?

    @Query("SELECT origin FROM feed_filter_presets WHERE id = :id LIMIT 1")
    suspend fun getFeedFilterPresetOriginById(id: Long): String?

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertFeedFilterPreset(preset: FeedFilterPresetEntity): Long

    /**
     * Inserts the preset or updates the existing row with the same primary key.
     */
    @Upsert
    suspend fun upsertFeedFilterPreset(preset: FeedFilterPresetEntity): Long

    /**
     * Returns 0 when no preset has that id.
     */
    @Query("UPDATE feed_filter_presets SET name = :name WHERE id = :id")
    suspend fun updateFeedFilterPresetNameById(id: Long, name: String): Int

    /**
     * Deletes only the preset row; deleteUserFeedFilterPresetCascade removes its filters and
     * behaviors first.
     */
    @Query("DELETE FROM feed_filter_presets WHERE id = :id")
    suspend fun deleteFeedFilterPresetById(id: Long): Int

    @Transaction
    @Query("SELECT * FROM feed_filter_presets ORDER BY id DESC")
    fun observeFeedFilterPresets(): Flow<List<FeedFilterWithRelations>>

    /**
     * One-shot form of the preset flow, with the same transactional read.
     */
    @Transaction
    @Query("SELECT * FROM feed_filter_presets ORDER BY id DESC")
    suspend fun listFeedFilterPresets(): List<FeedFilterWithRelations>

    /**
     * Names of user presets, newest id first.
     */
    @Query("SELECT name FROM feed_filter_presets WHERE origin = 'user' ORDER BY id DESC")
    suspend fun listUserFeedFilterPresetNames(): List<String>

    /**
     * Names of system presets, newest id first.
     */
    @Query("SELECT name FROM feed_filter_presets WHERE origin = 'system' ORDER BY id DESC")
    suspend fun listSystemFeedFilterPresetNames(): List<String>

    /**
     * Oldest first; wipeUserFilterAndBehaviorConfig walks this list.
     */
    @Query("SELECT id FROM feed_filter_presets WHERE origin = 'user' ORDER BY id ASC")
    suspend fun listUserFeedFilterPresetIds(): List<Long>

    /**
     * Ordered by orderInList, with the id breaking ties between equal positions.
     */
    @Transaction
    @Query("SELECT * FROM specific_behaviors ORDER BY orderInList ASC, id ASC")
    suspend fun listSpecificBehaviorsWithFilters(): List<SpecificBehaviorWithFilter>

    /**
     * Flow form of the same ordered list.
     */
    @Transaction
    @Query("SELECT * FROM specific_behaviors ORDER BY orderInList ASC, id ASC")
    fun observeSpecificBehaviorsWithFilters(): Flow<List<SpecificBehaviorWithFilter>>

    /**
     * Names of user behaviors, in no order set by the query.
     */
    @Query("SELECT name FROM specific_behaviors WHERE origin = 'user'")
    suspend fun listUserSpecificBehaviorNames(): List<String>

    /**
     * Behavior ids are strings here, unlike preset ids.
     */
    @Query("SELECT id FROM specific_behaviors WHERE origin = 'user' AND name = :name LIMIT 1")
    suspend fun getUserSpecificBehaviorIdByName(name: String): String?

    @Query("SELECT id FROM specific_behaviors WHERE origin = 'system'")
    suspend fun listSystemSpecificBehaviorIds(): List<String>

    /**
     * Names of system behaviors, in no order set by the query.
     */
    @Query("SELECT name FROM specific_behaviors WHERE origin = 'system'")
    suspend fun listSystemSpecificBehaviorNames(): List<String>

    /**
     * One entry per behavior, nulls and repeats included.
     */
    @Query("SELECT filterId FROM specific_behaviors")
    fun observeBehaviorLinkedFilterIds(): Flow<List<Long?>>

    /**
     * REPLACE makes SQLite delete the conflicting row and insert the new one in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSpecificBehavior(entity: SpecificBehaviorEntity)

    /**
     * List form of the REPLACE write used by the reorder and replace helpers.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSpecificBehaviors(entities: List<SpecificBehaviorEntity>)

    /**
     * Returns the rows removed, 0 when the id is unknown.
     */
    @Query("DELETE FROM specific_behaviors WHERE id = :id")
    suspend fun deleteUserSpecificBehaviorById(id: String): Int

    /**
     * System behaviors are kept.
     */
    @Query("DELETE FROM specific_behaviors WHERE origin = 'user'")
    suspend fun deleteUserSpecificBehaviors()

    /**
     * Clears every text filter row of one preset.
     */
    @Query("DELETE FROM text_filters WHERE filterId = :filterId")
    suspend fun deleteTextFiltersForPreset(filterId: Long)

    /**
     * Text filters of one preset, in no order set by the query.
     */
    @Query("SELECT * FROM text_filters WHERE filterId = :filterId")
    suspend fun getTextFiltersForPreset(filterId: Long): List<TextFilterEntity>

    /**
     * Conflicting rows are replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTextFilters(entities: List<TextFilterEntity>)

    /**
     * Rows grouped by preset id, highest first.
     */
    @Query("SELECT * FROM text_filters ORDER BY filterId DESC")
    fun observeAllTextFilters(): Flow<List<TextFilterEntity>>

    /**
     * Clears every extended filter row of one preset.
     */
    @Query("DELETE FROM extended_filters WHERE filterId = :filterId")
    suspend fun deleteExtendedFiltersForPreset(filterId: Long)

    /**
     * Extended filters of one preset, in no order set by the query.
     */
    @Query("SELECT * FROM extended_filters WHERE filterId = :filterId")
    suspend fun getExtendedFiltersForPreset(filterId: Long): List<ExtendedFilterEntity>

    /**
     * Conflicting rows are replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertExtendedFilters(entities: List<ExtendedFilterEntity>)

    /**
     * Rows grouped by preset id, highest first.
     */
    @Query("SELECT * FROM extended_filters ORDER BY filterId DESC")
    fun observeAllExtendedFilters(): Flow<List<ExtendedFilterEntity>>

    /**
     * Clears every state filter row of one preset.
     */
    @Query("DELETE FROM stateFilters WHERE filterId = :filterId")
    suspend fun deleteStateFiltersForPreset(filterId: Long)

    /**
     * State filters of one preset, in no order set by the query.
     */
    @Query("SELECT * FROM stateFilters WHERE filterId = :filterId")
    suspend fun getStateFiltersForPreset(filterId: Long): List<StateFilterEntity>

    /**
     * Conflicting rows are replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertStateFilters(entities: List<StateFilterEntity>)

    /**
     * Rows grouped by preset id, highest first.
     */
    @Query("SELECT * FROM stateFilters ORDER BY filterId DESC")
    fun observeAllStateFilters(): Flow<List<StateFilterEntity>>

    /**
     * Null when the behavior is missing or linked to no filter.
     */
    @Query("SELECT filterId FROM specific_behaviors WHERE id = :behaviorId LIMIT 1")
    suspend fun getSpecificBehaviorFilterId(behaviorId: String): Long?

    @Query("DELETE FROM specific_behaviors WHERE filterId = :filterId AND origin = 'user'")
    suspend fun deleteUserSpecificBehaviorsByFilterId(filterId: Long): Int

    /**
     * Unlike getUserFeedFilterPresetIdByName this matches presets of any origin.
     */
    @Query("SELECT id FROM feed_filter_presets WHERE name = :name LIMIT 1")
    suspend fun getFeedFilterPresetIdByName(name: String): Long?

    suspend fun reindexUserSpecificBehaviorOrders() {
        // Collected first so system behaviors can be separated from the ordered list.
        val systemIds = listSystemSpecificBehaviorIds().toSet()
        // Keeps the current order of user behaviors, so renumbering preserves their relative
        // positions.
        val userBehaviors = listSpecificBehaviorsWithFilters()
            .map { it.behavior }
            .filterNot { it.id in systemIds }
        // With no user behaviors there is nothing to renumber.
        if (userBehaviors.isEmpty()) {
            return
        }
        // Renumbers user behaviors from 0: positions 3, 7 and 9 become 0, 1 and 2. System
        // positions are untouched, so a user and a system behavior can end up sharing a number.
        upsertSpecificBehaviors(
            userBehaviors.mapIndexed { index, entity ->
                entity.copy(orderInList = index)
            }
        )
    }

    /**
     * Presets with origin system are left unchanged; an unknown id yields null, which is not
     * system, so the delete and insert still run.
     */
    suspend fun replaceTextFiltersForPreset(filterId: Long, entities: List<TextFilterEntity>) {
        if (getFeedFilterPresetOriginById(filterId) == "system") {
            return
        }
        // Deleting first removes filters absent from the new list, which a REPLACE insert alone
        // would keep.
        deleteTextFiltersForPreset(filterId)
        // An empty list leaves the preset with no text filters.
        if (entities.isEmpty()) {
            return
        }
        upsertTextFilters(entities)
    }

    /**
     * Same guard and delete-then-insert as the text filter version, for extended filters.
     */
    suspend fun replaceExtendedFiltersForPreset(filterId: Long, entities: List<ExtendedFilterEntity>) {
        if (getFeedFilterPresetOriginById(filterId) == "system") {
            return
        }
        deleteExtendedFiltersForPreset(filterId)
        if (entities.isEmpty()) {
            return
        }
        upsertExtendedFilters(entities)
    }

    /**
     * Same guard and delete-then-insert, for state filters.
     */
    suspend fun replaceStateFiltersForPreset(filterId: Long, entities: List<StateFilterEntity>) {
        if (getFeedFilterPresetOriginById(filterId) == "system") {
            return
        }
        deleteStateFiltersForPreset(filterId)
        if (entities.isEmpty()) {
            return
        }
        upsertStateFilters(entities)
    }

    /**
     * System ids are dropped and every remaining behavior is forced to origin 'user', so callers
     * cannot overwrite system rows. All user rows are deleted first, and positions then follow the
     * input order from 0. Runs in one transaction, so the user rows are never left deleted.
     */
    @Transaction
    suspend fun replaceSpecificBehaviors(entities: List<SpecificBehaviorEntity>) {
        val systemIds = listSystemSpecificBehaviorIds().toSet()
        val normalized = entities
            .filterNot { it.id in systemIds }
            .map { behavior ->
                behavior.copy(origin = "user")
            }
        deleteUserSpecificBehaviors()
        if (normalized.isEmpty()) {
            return
        }
        // Input of a system id, then a and b, stores a at position 0 and b at 1.
        upsertSpecificBehaviors(
            normalized.mapIndexed { index, behavior ->
                behavior.copy(orderInList = index)
            }
        )
    }

    /**
     * Returns silently when no user preset has that name. Children are removed before the preset,
     * and only user behaviors linked to the filter are deleted, so system behaviors pointing at it
     * remain.
     */
    suspend fun deleteUserFeedFilterPresetCascade(name: String) {
        val filterId = getUserFeedFilterPresetIdByName(name) ?: return
        deleteUserSpecificBehaviorsByFilterId(filterId)
        deleteTextFiltersForPreset(filterId)
        deleteExtendedFiltersForPreset(filterId)
        deleteStateFiltersForPreset(filterId)
        deleteFeedFilterPresetById(filterId)
    }

    /**
     * Inside one transaction all user behaviors go, then each user preset's three filter tables
     * and the preset itself; system presets and system behaviors stay.
     */
    @Transaction
    suspend fun wipeUserFilterAndBehaviorConfig() {
        deleteUserSpecificBehaviors()
        listUserFeedFilterPresetIds().forEach { filterId ->
            deleteTextFiltersForPreset(filterId)
            deleteExtendedFiltersForPreset(filterId)
            deleteStateFiltersForPreset(filterId)
            deleteFeedFilterPresetById(filterId)
        }
    }
}
