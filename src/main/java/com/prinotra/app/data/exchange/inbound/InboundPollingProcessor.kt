/*
 * Runs one inbound tick: it polls page after page and applies each envelope, acknowledging
 * successes and recording failures. Queue progress is reported to InboundQueueStateHolder at each
 * step. The page size comes from the backlog reported in the previous tick. Within a page,
 * envelopes are sorted so resource chunks are stored before the notifications that may use them.
 * An IOException from poll ends the tick early, and the remaining pages are left unread.
 */
package com.prinotra.app.data.exchange.inbound

import android.content.Context
import android.util.Log
import com.prinotra.app.config.DynamicAppConfig
import com.prinotra.app.data.exchange.shared.ExchangePayloadMapper
import com.prinotra.app.data.exchange.shared.InboundPayloadMapResult
import com.prinotra.app.data.exchange.shared.toNotificationEvent
import com.prinotra.app.data.linking.NetworkCredentialsRepository
import com.prinotra.app.data.notifications.ingest.NotificationIngestionService
import com.prinotra.app.data.notifications.storage.InboundEnvelopeEntity
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.data.notifications.storage.ResourceEntity
import com.prinotra.app.preferences.DeviceIdProvider

/**
 * Polls the broker for this network's envelopes from other devices, stores each one (notifications
 * through ingest, resource chunks directly) and acknowledges it. An envelope that cannot be mapped
 * or stored is recorded as failed and not acknowledged; later ticks skip it.
 */
class InboundPollingProcessor(
    context: Context,
    private val inboundSyncClient: InboundSyncClient = BrokerInboundSyncClient(),
) {
    private val appContext = context.applicationContext
    private val networkCredentialsRepository = NetworkCredentialsRepository(appContext)
    private val deviceIdProvider = DeviceIdProvider(appContext)
    private val ingestionService = NotificationIngestionService(appContext)

    /** Returns the number of envelopes stored in this tick. */
    suspend fun processTick(): Int {
        // Without stored network credentials the tick does nothing and makes no network call.
        val credentials = networkCredentialsRepository.load() ?: return 0
        val networkId = credentials.networkId
        val deviceId = deviceIdProvider.getOrCreateDeviceId()
        val dao = NotiCleanDatabase.getInstance(appContext).notificationDao()
        // Read once per tick. Envelopes that fail during this tick are stored but not added to
        // this set.
        val knownFailed = dao.listFailedInboundEnvelopeKeys(networkId).toSet()
        // The page size follows the backlog the broker reported last time.
        val lastPending = InboundQueueStateHolder.metrics.value?.pendingByPriority?.values?.sum() ?: 0
        val limit = DynamicAppConfig.calculateInboundBatchSize(lastPending)

        var received = 0
        var failed = 0
        var pageToken: String? = null
        // do-while, so a tick always polls at least once.
        do {
            val batch = inboundSyncClient.poll(networkId, deviceId, limit, pageToken)
            // The received and failed counts passed here add up across all pages of this tick.
            InboundQueueStateHolder.onPollBatch(
                networkId = networkId,
                queueStatsByPriority = batch.queueStatsByPriority,
                failedByPriority = dao.countInboundFailedByPriority(networkId).associate { it.priority to it.cnt },
                received = received,
                failed = failed,
            )
            // Decryption happens while mapping. A payload that cannot be mapped becomes a
            // Malformed or UnsupportedVersion result, not an exception.
            val mapped = batch.items
                .filterNot { it.envelopeKey in knownFailed }
                .map { item -> item to ExchangePayloadMapper.fromPollItem(item, credentials, decryptPayload = true) }
            // Resource chunks go first, then notifications in their apply order.
            val ordered = mapped.sortedWith(
                compareBy(
                    { it.second !is InboundPayloadMapResult.ResourceSuccess },
                    { (it.second as? InboundPayloadMapResult.NotificationSuccess)?.envelope?.applyOrderingKey?.first },
                    { (it.second as? InboundPayloadMapResult.NotificationSuccess)?.envelope?.applyOrderingKey?.second },
                )
            )

            for ((item, result) in ordered) {
                val priority = item.priority ?: DEFAULT_PRIORITY
                InboundQueueStateHolder.markEnvelopeInFlight(networkId, priority)
                val now = System.currentTimeMillis()
                // Holds null on success or an error text. A thrown exception becomes its message,
                // or its class name when there is no message.
                val error = runCatching {
                    when (result) {
                        is InboundPayloadMapResult.NotificationSuccess -> {
                            // Deduplicating by envelope key makes a redelivered envelope harmless.
                            ingestionService.ingest(
                                event = result.envelope.toNotificationEvent(receivedAtMs = now),
                                networkId = networkId,
                                envelopeKey = item.envelopeKey,
                                deduplicateByEnvelope = true,
                                inboundAttemptAt = now,
                            )
                            null
                        }
                        is InboundPayloadMapResult.ResourceSuccess -> {
                            val resource = result.envelope
                            // Each chunk is stored on its own. The assemble call after it is
                            // attempted every time, so the chunk that completes a resource
                            // triggers assembly whatever order the chunks arrive in.
                            dao.upsertResource(
                                ResourceEntity(
                                    hash = resource.resourceHash,
                                    chunk = resource.chunk,
                                    lastChunk = resource.lastChunk,
                                    content = resource.content,
                                    mimeType = resource.mimeType,
                                    byteSize = resource.byteSize,
                                    createdAt = now,
                                    lastUsedAt = now,
                                )
                            )
                            dao.assembleResourceIfComplete(resource.resourceHash)
                            null
                        }
                        is InboundPayloadMapResult.UnsupportedVersion -> "Unsupported payload version ${result.version}"
                        is InboundPayloadMapResult.Malformed -> result.reason
                    }
                }.getOrElse { it.message ?: it.javaClass.simpleName }

                // Counted as received even if the ack fails; only a RetryableError is logged, and
                // Acked and NotFound are treated alike.
                if (error == null) {
                    received++
                    val ack = inboundSyncClient.ack(networkId, deviceId, item.envelopeKey)
                    if (ack is InboundAckResult.RetryableError) {
                        // The broker delivers it again; ingest then sees the envelope as a duplicate.
                        Log.w(TAG, "Ack failed for ${item.envelopeKey}: ${ack.message}")
                    }
                } else {
                    failed++
                    Log.w(TAG, "Inbound envelope ${item.envelopeKey} failed: $error")
                    // The failed row is what puts this key into knownFailed on later ticks, so the
                    // envelope is never retried or acked by this processor.
                    dao.insertInboundEnvelopeIgnore(
                        InboundEnvelopeEntity(
                            networkId = networkId,
                            envelopeKey = item.envelopeKey,
                            priority = priority,
                            state = "failed",
                            attemptCount = 1,
                            lastAttemptAt = now,
                            error = error,
                        )
                    )
                }
                // Reported after every envelope, failed or not, matching the markEnvelopeInFlight
                // call above.
                InboundQueueStateHolder.markEnvelopeSettled(networkId, received, failed)
            }
            // Paging stops at a missing token or an empty page, even if the broker still sends a
            // token.
            pageToken = batch.nextPageToken
        } while (pageToken != null && batch.items.isNotEmpty())
        // Counts envelopes stored successfully, whether or not their ack went through.
        return received
    }

    private companion object {
        private const val TAG = "InboundPollingProcessor"
        /**
         * Used for envelopes whose poll item carries no priority.
         */
        private const val DEFAULT_PRIORITY = 1
    }
}
