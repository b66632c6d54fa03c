/*
 * Runs a captured notification event through rule evaluation, image storage, Room insertion and
 * sync queueing. ingest works out whether the event came from this device and asks
 * SpecificBehaviorEvaluator for an action. An IGNORE action returns before anything is written.
 * Otherwise a single Room transaction stores up to three images through
 * upsertResourceAndResolveHash and inserts the notification row and an optional pin. It then
 * records inbound envelopes for events from other devices, or queues outbound envelopes for the
 * notification and its image chunks for local ones. Storing and queueing both split images with
 * splitIntoChunks at 20480 bytes, and the status notification is refreshed only after an insert
 * succeeds.
 */
package com.prinotra.app.data.notifications.ingest

import android.content.Context
import androidx.room.withTransaction
import com.prinotra.app.background.notifications.status.StatusNotificationManager
import com.prinotra.app.data.notifications.capture.NotificationEvent
import com.prinotra.app.data.notifications.capture.toEntity
import com.prinotra.app.data.notifications.rules.DeviceOrigin
import com.prinotra.app.data.notifications.rules.SpecificBehaviorEvaluationInput
import com.prinotra.app.data.notifications.rules.SpecificBehaviorEvaluator
import com.prinotra.app.data.notifications.rules.SpecificNotificationHandling
import com.prinotra.app.data.notifications.rules.SyncDirective
import com.prinotra.app.data.notifications.storage.InboundEnvelopeEntity
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.data.notifications.storage.NotificationDao
import com.prinotra.app.data.notifications.storage.OutboundEnvelopeEntity
import com.prinotra.app.data.notifications.storage.PinnedStreamEntity
import com.prinotra.app.data.notifications.storage.ResourceEntity
import com.prinotra.app.data.notifications.storage.toRule
import com.prinotra.app.preferences.BehaviorPreferenceProvider
import com.prinotra.app.preferences.DeviceIdProvider
import java.security.MessageDigest
import java.util.UUID

/**
 * Keeps no per-call state beyond the application context and the two preference providers, so each
 * ingest call reads the database, rules and preferences afresh.
 */
class NotificationIngestionService(context: Context) {
    /**
     * Takes the application context so the service does not hold on to whatever shorter-lived
     * context was passed in.
     */
    private val appContext = context.applicationContext
    private val deviceIdProvider = DeviceIdProvider(appContext)
    private val behaviorPreferenceProvider = BehaviorPreferenceProvider(appContext)

    /**
     * ╔═══════════════════════════════════════════╗
     * ║         PRIMARY ENTRY POINT               ║
     * ╚═══════════════════════════════════════════╝
     *
     * Ingests a new notification through the full pipeline:
     * 1. Evaluates specific rules
     * 2. Deduplicates resources
     * 3. Stores in Room
     * 4. Enqueues for sync
     * 5. Updates status bar
     */
    suspend fun ingest(
        event: NotificationEvent,
        networkId: String? = null,
        envelopeKey: String? = null,
        deduplicateByEnvelope: Boolean = false,
        inboundAttemptAt: Long? = null
    ): IngestResult {
        // Looks up the database singleton on each call rather than caching it in a field.
        val db = NotiCleanDatabase.getInstance(appContext)
        val dao = db.notificationDao()
        val currentDeviceId = deviceIdProvider.getOrCreateDeviceId()
        // isLocalOrigin, derived from this origin, decides which envelope branch runs later and
        // whether a missing envelope key is generated.
        val origin = DeviceOrigin.resolve(event.deviceId, currentDeviceId)
        val isLocalOrigin = origin == DeviceOrigin.LOCAL

        // Rules are reloaded on every call, so a rule edit applies to the next ingested event
        // without a restart.
        val specificRules = dao.listSpecificBehaviorsWithFilters().map { it.toRule() }
        // For local events the origin device id passed to the evaluator is null; for other devices
        // it is the event's own device id.
        val action = SpecificBehaviorEvaluator.resolve(
            rules = specificRules,
            input = SpecificBehaviorEvaluationInput(
                packageName = event.packageName,
                title = event.title,
                text = event.text,
                category = event.category,
                priority = event.priority,
                ongoing = event.ongoing,
                origin = origin,
                originDeviceId = if (isLocalOrigin) null else event.deviceId,
                appChannelId = event.channelId,
                actionLabels = event.actions,
                notificationKey = event.key,
                isGroup = event.isGroup
            ),
            defaultThisDeviceBehavior = behaviorPreferenceProvider.thisDeviceBehavior,
            defaultExternalBehavior = behaviorPreferenceProvider.externalBehavior,
            defaultThisDeviceRepostPriority = behaviorPreferenceProvider.thisDeviceRepostPriority,
            defaultExternalRepostPriority = behaviorPreferenceProvider.externalRepostPriority
        )

        // Returning here skips every write: no resources, notification row, pin or envelope, and
        // no status refresh.
        if (action.handling == SpecificNotificationHandling.IGNORE) {
            return IngestResult.Ignored(action)
        }

        // Callers retrying an inbound delivery can pass the attempt time; otherwise the current
        // time is recorded on inbound envelopes.
        val inboundTimestamp = inboundAttemptAt ?: System.currentTimeMillis()

        val entity = event.toEntity()
        // Events that carry removedAt do not touch lastUsedAt on existing images, although chunks
        // newly inserted below still get capturedAt as lastUsedAt and createdAt.
        val updateResources = event.removedAt == null
        // Resource rows, the notification row, the pin and the envelopes are written in one
        // transaction. The lambda yields whether a new notification counts as inserted, and
        // returning false still commits the writes already made.
        val inserted = db.withTransaction {
            // 1. Upsert resources (3 image slots)
            var resolvedAppIcon = upsertResourceAndResolveHash(
                dao = dao,
                providedHash = event.appIconHash,
                bytes = event.appIcon,
                now = event.capturedAt,
                touchLastUsedAt = updateResources
            )
            var resolvedLargeIcon = upsertResourceAndResolveHash(
                dao = dao,
                providedHash = event.largeIconHash,
                bytes = event.largeIcon,
                now = event.capturedAt,
                touchLastUsedAt = updateResources
            )
            var resolvedBigPicture = upsertResourceAndResolveHash(
                dao = dao,
                providedHash = event.bigPictureHash,
                bytes = event.bigPicture,
                now = event.capturedAt,
                touchLastUsedAt = updateResources
            )
            // Fill missing slots from the latest stored version of this stream
            val allResourcesResolved = resolvedAppIcon != null && resolvedLargeIcon != null && resolvedBigPicture != null
            // Slots with no image fall back to the hashes of the latest stored version of the same
            // key and device. For example, a text-only update keeps its earlier icons. With no
            // device id or no earlier version, the slots stay null.
            if (!allResourcesResolved && event.deviceId != null) {
                val previousHashes = dao.getLatestIconHashesByKeyForDevice(
                    notificationKey = entity.notificationKey,
                    deviceId = event.deviceId
                )
                resolvedAppIcon = resolvedAppIcon ?: previousHashes?.appIconHash
                resolvedLargeIcon = resolvedLargeIcon ?: previousHashes?.largeIconHash
                resolvedBigPicture = resolvedBigPicture ?: previousHashes?.bigPictureHash
            }

            // Records which specific rule, if any, produced the action, alongside the resolved
            // image hashes.
            var entityToInsert = entity.copy(
                appliedBehaviorId = action.specificRuleId,
                appIconHash = resolvedAppIcon,
                largeIconHash = resolvedLargeIcon,
                bigPictureHash = resolvedBigPicture
            )

            // Group notifications are never pinned, even when the rule or the event asks to keep
            // them until dismissed manually.
            val keepUntilManual = !event.isGroup && (action.keepUntilManual || event.keepUntilManual)

            // Default mode inserts unconditionally. Dedup mode first claims the inbound envelope
            // and treats an already-linked envelope as a redelivery.
            if (!deduplicateByEnvelope) {
                // Only local events with a network id get a fresh UUID when no key is supplied;
                // events from other devices keep the given key, which may be null.
                val resolvedEnvelopeKey = if (networkId != null && isLocalOrigin) {
                    envelopeKey ?: UUID.randomUUID().toString()
                } else {
                    envelopeKey
                }
                // Read before the insert. A null, zero or negative rate becomes 1: a stored rate
                // of 0 gives 1, while a rate of 3 stays 3.
                val rate = dao.getLatestStreamDebounceRate(
                    notificationKey = entityToInsert.notificationKey,
                    deviceId = entityToInsert.deviceId.orEmpty()
                )?.coerceAtLeast(1) ?: 1

                // The notification is inserted first because the envelopes below link to its row
                // id.
                val insertedId = dao.insert(entityToInsert)
                if (keepUntilManual) {
                    dao.insertPin(
                        PinnedStreamEntity(
                            notificationKey = entityToInsert.notificationKey,
                            deviceId = entityToInsert.deviceId.orEmpty()
                        )
                    )
                }

                // For an inbound event, a conflict returns -1, which is Room's ignore result. The
                // existing envelope is then relinked to the new row and its status reset to
                // received with one attempt.
                if (networkId != null && !isLocalOrigin && resolvedEnvelopeKey != null) {
                    val insertedInbound = dao.insertInboundEnvelopeIgnore(
                        InboundEnvelopeEntity(
                            networkId = networkId,
                            envelopeKey = resolvedEnvelopeKey,
                            notificationId = insertedId,
                            resourceId = null,
                            state = "received",
                            priority = 1,
                            attemptCount = 1,
                            lastAttemptAt = inboundTimestamp,
                            error = null
                        )
                    )
                    if (insertedInbound == -1L) {
                        dao.updateInboundEnvelopeLinks(
                            networkId = networkId,
                            envelopeKey = resolvedEnvelopeKey,
                            notificationId = insertedId,
                            resourceId = null
                        )
                        dao.setInboundEnvelopeStatus(
                            networkId = networkId,
                            envelopeKey = resolvedEnvelopeKey,
                            state = "received",
                            attemptCount = 1,
                            lastAttemptAt = inboundTimestamp,
                            error = ""
                        )
                    }
                }

                // Outbound queueing applies only to local events that have both a network id and
                // an envelope key.
                if (networkId != null && isLocalOrigin && resolvedEnvelopeKey != null) {
                    // Debounced streams are only transported on every rate-th version
                    val shouldTransport = rate <= 1 || (dao.countVersionsForStream(
                        entityToInsert.notificationKey,
                        entityToInsert.deviceId.orEmpty()
                    ) % rate == 0)
                    val skipSync = action.syncDirective == SyncDirective.SKIP_OUTBOUND
                    if (shouldTransport && !skipSync) {
                        // The notification envelope gets priority 0 under
                        // FORCE_OUTBOUND_PRIORITY_0 and 1 otherwise, ahead of the priority-2 image
                        // chunk envelopes.
                        dao.insertOutboundEnvelope(
                            OutboundEnvelopeEntity(
                                networkId = networkId,
                                envelopeKey = resolvedEnvelopeKey,
                                notificationId = insertedId,
                                priority = if (action.syncDirective == SyncDirective.FORCE_OUTBOUND_PRIORITY_0) 0 else 1,
                                state = "pending",
                                attemptCount = 0,
                                nextRetryAt = minOf(event.capturedAt, System.currentTimeMillis()),
                                inFlightUntil = null,
                                lastAttemptAt = null,
                                outboundLastFallbackTier = null,
                                error = null
                            )
                        )
                        // Image chunks are queued only when their notification is transported, and
                        // a null or blank hash queues nothing.
                        queueResourceEnvelopesIfNeeded(dao, networkId, resolvedAppIcon, event.capturedAt)
                        queueResourceEnvelopesIfNeeded(dao, networkId, resolvedLargeIcon, event.capturedAt)
                        queueResourceEnvelopesIfNeeded(dao, networkId, resolvedBigPicture, event.capturedAt)
                    }
                }
                // Counts as inserted only when Room returned a positive row id.
                insertedId > 0
            } else {
                // Dedup mode needs both identifiers. Without them the result is Duplicate, but
                // images upserted above in this transaction are still committed.
                if (networkId == null || envelopeKey == null) return@withTransaction false
                // Claims the envelope before inserting the notification, leaving notificationId
                // null until the links are updated below.
                val inboundId = dao.insertInboundEnvelopeIgnore(
                    InboundEnvelopeEntity(
                        networkId = networkId,
                        envelopeKey = envelopeKey,
                        notificationId = null,
                        resourceId = null,
                        state = "received",
                        priority = 1,
                        attemptCount = 1,
                        lastAttemptAt = inboundTimestamp,
                        error = null
                    )
                )
                // A fresh envelope row means this key has not been seen before, so the
                // notification is inserted.
                val insertedId = if (inboundId != -1L) {
                    val id = dao.insert(entityToInsert)
                    if (keepUntilManual) {
                        dao.insertPin(
                            PinnedStreamEntity(
                                notificationKey = entityToInsert.notificationKey,
                                deviceId = entityToInsert.deviceId.orEmpty()
                            )
                        )
                    }
                    id
                } else {
                    // On conflict, an envelope already linked to a notification marks a
                    // redelivery, so only its attempt data is bumped. An unlinked one, left by an
                    // earlier attempt that recorded no notification, gets the notification
                    // inserted now.
                    val existingNotificationId = dao.getInboundEnvelopeNotificationId(networkId, envelopeKey)
                    if (existingNotificationId != null) {
                        dao.bumpInboundEnvelopeAttempt(
                            networkId = networkId,
                            envelopeKey = envelopeKey,
                            state = "received",
                            lastAttemptAt = inboundTimestamp,
                            error = ""
                        )
                        return@withTransaction false
                    } else {
                        val id = dao.insert(entityToInsert)
                        if (keepUntilManual) {
                            dao.insertPin(
                                PinnedStreamEntity(
                                    notificationKey = entityToInsert.notificationKey,
                                    deviceId = entityToInsert.deviceId.orEmpty()
                                )
                            )
                        }
                        id
                    }
                }

                // Both insert paths end by linking the envelope to the new row and resetting it to
                // received with one attempt.
                dao.updateInboundEnvelopeLinks(
                    networkId = networkId,
                    envelopeKey = envelopeKey,
                    notificationId = insertedId,
                    resourceId = null
                )
                dao.setInboundEnvelopeStatus(
                    networkId = networkId,
                    envelopeKey = envelopeKey,
                    state = "received",
                    attemptCount = 1,
                    lastAttemptAt = inboundTimestamp,
                    error = ""
                )
                true
            }
        }
        // Duplicate covers the dedup redelivery case, missing identifiers in dedup mode, and a
        // default-mode insert that yielded no positive id.
        if (!inserted) {
            return IngestResult.Duplicate(action)
        }

        // Refreshed only after a committed insert, never for ignored or duplicate events.
        StatusNotificationManager.refreshStateNotification(appContext)
        return IngestResult.Inserted(action)
    }

    // ╔═══════════════════════════════════════════╗
    // ║       2. RESOURCE DEDUP & CHUNKING        ║
    // ╚═══════════════════════════════════════════╝

    /**
     * Dedup resource by SHA-256 hash:
     * - If content provided: use the given hash or compute it, check existence, save in chunks
     * - If hash provided + content null: touch lastUsedAt only (when requested)
     * - If both null: no-op
     * Returns the resolved SHA-256 hash (the "link" for entities)
     */
    private suspend fun upsertResourceAndResolveHash(
        dao: NotificationDao,
        providedHash: String?,
        bytes: ByteArray?,
        now: Long,
        touchLastUsedAt: Boolean
    ): String? {
        // Without bytes, nothing is stored or checked for existence; the provided hash, possibly
        // null, is returned as the link.
        if (bytes == null) {
            if (providedHash != null && touchLastUsedAt) {
                dao.touchResourceLastUsedAt(providedHash, now)
            }
            return providedHash
        }

        // A provided hash is used as the storage key as given; a digest of the bytes is computed
        // only when none is supplied.
        val hash = providedHash ?: sha256Hex(bytes)
        val existingFirst = dao.getResourceChunkByHashAndChunk(hash, 0)
        // Storage is skipped only when chunk 0 exists and the resource size returned by
        // getResourceByHash equals the new byte count. On a size mismatch, every chunk is written
        // again with insertResourceIgnore.
        if (existingFirst != null) {
            val merged = dao.getResourceByHash(hash)
            if (merged != null && merged.byteSize == bytes.size) {
                if (touchLastUsedAt) dao.touchResourceLastUsedAt(hash, now)
                return hash
            }
        }

        // A 50000-byte image becomes chunks of 20480, 20480 and 9040 bytes. Each row stores its
        // own chunk size and the fixed mime type image/png.
        val chunks = splitIntoChunks(bytes, 20480)
        // lastChunk holds the last index, not the count: 2 for three chunks and 0 for one.
        val chunkTotal = chunks.lastIndex
        chunks.forEachIndexed { index, chunk ->
            dao.insertResourceIgnore(
                ResourceEntity(
                    hash = hash,
                    chunk = index,
                    lastChunk = chunkTotal,
                    content = chunk,
                    mimeType = "image/png",
                    byteSize = chunk.size,
                    lastUsedAt = now,
                    createdAt = now
                )
            )
        }
        if (touchLastUsedAt) {
            dao.touchResourceLastUsedAt(hash, now)
        }
        return hash
    }

    private fun sha256Hex(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Each byte becomes two lowercase hex digits, so every hash is 64 characters long.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private suspend fun queueResourceEnvelopesIfNeeded(
        dao: NotificationDao,
        networkId: String,
        hash: String?,
        capturedAt: Long
    ) {
        // Null or blank hashes, including slots with no image, queue nothing.
        if (hash.isNullOrBlank()) return
        val res = dao.getResourceByHash(hash) ?: return
        // The stored content is split again at the same 20480-byte size, giving one envelope per
        // chunk index that has a resource row.
        val chunks = splitIntoChunks(res.content, 20480)
        val nextAttemptAt = minOf(capturedAt, System.currentTimeMillis())
        for (index in chunks.indices) {
            // A chunk index with no stored row is skipped instead of failing the whole resource.
            val resourceId = dao.getResourceIdByHashAndChunk(hash, index) ?: continue
            // A previously rejected envelope for this chunk is put back in line first. Only when
            // no row was reactivated is a new priority-2 envelope with a random key inserted.
            val reactivated = dao.reactivateRejectedOutboundEnvelopeByResource(
                networkId = networkId,
                resourceId = resourceId,
                nextRetryAt = nextAttemptAt
            )
            if (reactivated == 0) {
                dao.insertOutboundEnvelopeIgnore(
                    OutboundEnvelopeEntity(
                        networkId = networkId,
                        envelopeKey = UUID.randomUUID().toString(),
                        notificationId = null,
                        resourceId = resourceId,
                        priority = 2,
                        state = "pending",
                        attemptCount = 0,
                        nextRetryAt = nextAttemptAt,
                        inFlightUntil = null,
                        lastAttemptAt = null,
                        outboundLastFallbackTier = null,
                        error = null
                    )
                )
            }
        }
    }

    private fun splitIntoChunks(bytes: ByteArray, maxChunkSize: Int): List<ByteArray> {
        // An empty array still yields one empty chunk, so an empty image gets a chunk 0 row and
        // one outbound envelope.
        if (bytes.isEmpty()) return listOf(ByteArray(0))
        val result = mutableListOf<ByteArray>()
        var offset = 0
        while (offset < bytes.size) {
            // The final chunk is capped at the array end, so only the last chunk can be shorter
            // than maxChunkSize.
            val end = (offset + maxChunkSize).coerceAtMost(bytes.size)
            result.add(bytes.copyOfRange(offset, end))
            offset = end
        }
        return result
    }
}
