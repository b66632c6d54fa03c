/*
 * Drains a database-backed queue of outbound envelopes and publishes each one to a broker.
 * processTick normalizes stale rows, loads the network credentials, sizes a batch from a cached
 * broker capacity and the pending count, then claims each candidate with a time-limited lease
 * before publishing it. Resource envelopes are sent as a single request. Notification envelopes go
 * through an ordered list of ever smaller variants until one fits the local size limit and is not
 * rejected as too large. Each outcome, including a thrown error, is written back as acked,
 * rejected or failed with an exponential retry time.
 */
package com.prinotra.app.data.exchange.outbound

import android.content.Context
import android.util.Log
import com.prinotra.app.config.DynamicAppConfig
import com.prinotra.app.data.exchange.shared.ExchangePayloadMapper
import com.prinotra.app.data.linking.NetworkCredentials
import com.prinotra.app.data.linking.NetworkCredentialsRepository
import com.prinotra.app.data.notifications.capture.NotificationEvent
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.data.notifications.storage.NotificationDao
import com.prinotra.app.data.notifications.storage.NotificationRecord
import com.prinotra.app.preferences.DeviceIdProvider
import com.prinotra.app.preferences.LinkingPreferenceProvider

/**
 * The publish and capacity clients are constructor parameters with broker-backed defaults, so
 * other implementations can be passed in without changing the processing logic.
 */
class OutboundQueueProcessor(
  private val context: Context,
  private val outboundPublishClient: OutboundPublishClient = BrokerOutboundPublishClient(),
  private val capacityClient: BrokerCapacityClient = BrokerCapacityClient()
) {

  /**
   * The helpers below are built from the application context, so none of them holds on to a
   * shorter-lived context passed in by the caller.
   */
  private val appContext = context.applicationContext
  private val networkCredentialsRepository = NetworkCredentialsRepository(appContext)
  private val deviceIdProvider = DeviceIdProvider(appContext)
  private val linkingPreferenceProvider = LinkingPreferenceProvider(appContext)

  /**
   * Returns how many claimed envelopes had a status written in this tick, including ones that
   * threw and were marked failed. Skipped keys, lost claims and vanished records are not counted.
   * When forceRetryFailedNow is true, both the candidate query and the claim use the variants that
   * ignore backoff.
   */
  suspend fun processTick(
    maxItems: Int = Int.MAX_VALUE,
    maxExpectedInFlightMs: Long = DynamicAppConfig.maxExpectedInFlightMs,
    forceRetryFailedNow: Boolean = false
  ): Int {
    val dao = NotiCleanDatabase.getInstance(appContext).notificationDao()
    // Normalization runs before the credentials check, so it still happens on ticks that end early
    // for lack of credentials.
    dao.normalizeTerminalOutboundRows()
    dao.normalizeUnlinkedOutboundRows()

    // With no stored credentials nothing is claimed and the tick reports 0.
    val credentials = networkCredentialsRepository.load() ?: return 0

    val localDeviceId = deviceIdProvider.getOrCreateDeviceId()
    val now = System.currentTimeMillis()
    
    // Refresh the broker capacity at most every 5 minutes (300s)
    if (now - capacityCachedAt > 300_000L) {
      // A null result falls back to the configured batch size, but the timestamp is still updated,
      // so a failed fetch is not retried for another five minutes.
      val brokerLimit = capacityClient.fetchOutboundBatchSize()
      cachedBrokerCapacity = brokerLimit ?: DynamicAppConfig.outboundBatchSize
      capacityCachedAt = now
    }

    val pendingCount = dao.countPendingOutboundEnvelopes()
    
    // The smallest of three limits wins. With the default maxItems, a cached capacity of 50 and a
    // pending-based size of 20, the batch is 20.
    val safeBatchSize = minOf(
      maxItems, 
      minOf(cachedBrokerCapacity, DynamicAppConfig.calculateOutboundBatchSize(pendingCount))
    )

    val candidates = if (forceRetryFailedNow) {
      dao.findClaimableOutboundEnvelopesIgnoringBackoff(now = now, limit = safeBatchSize)
    } else {
      dao.findClaimableOutboundEnvelopes(now = now, limit = safeBatchSize)
    }

    var processedCount = 0
    candidates.forEach { claimable ->
      val networkId = claimable.networkId
      val envelopeKey = claimable.envelopeKey
      // Over-long keys are neither claimed nor marked here; the loop just moves to the next
      // candidate.
      if (envelopeKey.length > MAX_CORRELATION_ID_LENGTH) {
        return@forEach
      }
      // The lease is measured from the tick's single now value. With now 1000 and 30000 ms
      // allowed, the lease ends at 31000, so items late in a slow batch keep less of their lease.
      val leaseUntil = now + maxExpectedInFlightMs
      val claimedRows = if (forceRetryFailedNow) {
        dao.tryClaimOutboundByEnvelopeIgnoringBackoff(
          networkId = networkId,
          envelopeKey = envelopeKey,
          now = now,
          inFlightUntil = leaseUntil
        )
      } else {
        dao.tryClaimOutboundByEnvelope(
          networkId = networkId,
          envelopeKey = envelopeKey,
          now = now,
          inFlightUntil = leaseUntil
        )
      }
      // A zero update count means the claim did not take, so this envelope is left alone.
      if (claimedRows == 0) {
        return@forEach
      }

      // Any exception thrown while processing is turned into a failed row with a backoff time, and
      // that envelope still counts toward the tick's total.
      runCatching {
        processClaimedEnvelope(
          dao = dao,
          networkId = networkId,
          envelopeKey = envelopeKey,
          localDeviceId = localDeviceId,
          credentials = credentials
        )
      }.onSuccess { processed ->
        if (processed) processedCount++
      }.onFailure { error ->
        val attemptCount = dao.getOutboundAttemptCount(networkId, envelopeKey) ?: 0
        val nextRetryAt = System.currentTimeMillis() + computeBackoffMs(attemptCount)
        dao.markOutboundFailed(
          networkId = networkId,
          envelopeKey = envelopeKey,
          nextRetryAt = nextRetryAt,
          error = error.message ?: "Unknown outbound publish failure",
          lastAttemptAt = System.currentTimeMillis()
        )
        processedCount++
      }
    }
    return processedCount
  }

  /**
   * Returns true whenever an acked, rejected or failed status was written. It returns false only
   * when the notification record is gone and just the lease was cleared.
   */
  private suspend fun processClaimedEnvelope(
    dao: NotificationDao,
    networkId: String,
    envelopeKey: String,
    localDeviceId: String,
    credentials: NetworkCredentials
  ): Boolean {
    val meta = dao.getOutboundEnvelopeMeta(
      networkId = networkId,
      envelopeKey = envelopeKey
    )

    val isHighFrequencyCandidate = dao.isOutboundNotificationHighFrequencyCandidate(
      networkId = networkId,
      envelopeKey = envelopeKey
    )
    // A non-null resourceId selects the resource path. When meta is null, the notification path is
    // taken and the default priority applies.
    if (meta?.resourceId != null) {
      val resourceRecord = dao.getOutboundResourceByEnvelope(
        networkId = networkId,
        envelopeKey = envelopeKey
      ) ?: run {
        // A missing resource payload is recorded as rejected, not failed, so no backoff retry is
        // scheduled for it.
        dao.markOutboundRejected(
          networkId = networkId,
          envelopeKey = envelopeKey,
          error = "Resource payload not found for envelope",
          lastAttemptAt = System.currentTimeMillis()
        )
        return true
      }

      // capturedAtMs is the moment of publishing, not a time stored with the resource.
      val publishRequest = ExchangePayloadMapper.toPublishResourceRequest(
        networkId = networkId,
        localDeviceId = localDeviceId,
        envelopeKey = envelopeKey,
        priority = meta.priority,
        credentials = credentials,
        resource = resourceRecord,
        capturedAtMs = System.currentTimeMillis()
      )
      // Resource payloads have no smaller fallback forms, so an oversize payload is rejected right
      // away.
      if (!isPayloadWithinLocalLimit(publishRequest.payload)) {
        val reason = localPayloadTooLargeError(publishRequest.payload.length)
        dao.markOutboundRejected(
          networkId = networkId,
          envelopeKey = envelopeKey,
          error = reason,
          lastAttemptAt = System.currentTimeMillis()
        )
        return true
      }

      val publishResult = outboundPublishClient.publish(publishRequest)
      handlePublishResult(dao, networkId, envelopeKey, publishResult)
      return true
    }

    // The high-frequency check affects nothing but this debug log; publishing continues on the
    // default path.
    if (isHighFrequencyCandidate) {
      Log.d(
        TAG,
        "High-frequency notification candidate detected for outbound envelope; using default publish path (strategy pending). networkId=$networkId envelopeKey=$envelopeKey"
      )
    }

    val record = dao.getByEnvelopeKeyResolved(envelopeKey) ?: run {
      // No status is written here, only the lease is released, and the false result keeps this
      // envelope out of the processed count.
      dao.clearOutboundLease(networkId = networkId, envelopeKey = envelopeKey)
      return false
    }

    val priority = meta?.priority ?: DEFAULT_PRIORITY
    val publishResult = publishWithContentFallback(
      networkId = networkId,
      localDeviceId = localDeviceId,
      envelopeKey = envelopeKey,
      priority = priority,
      credentials = credentials,
      baseEvent = record.toNotificationEvent(
        outboundSourceDeviceName = linkingPreferenceProvider.resolveOutboundSourceDeviceName()
      )
    )
    handlePublishResult(dao, networkId, envelopeKey, publishResult)
    return true
  }

  /**
   * Maps each of the three publish outcomes to a row update. Only RetryableError schedules a retry
   * time, computed from the stored attempt count.
   */
  private suspend fun handlePublishResult(
    dao: NotificationDao,
    networkId: String,
    envelopeKey: String,
    publishResult: OutboundPublishResult
  ) {
    when (publishResult) {
      is OutboundPublishResult.Accepted -> dao.markOutboundAcked(
        networkId = networkId,
        envelopeKey = envelopeKey,
        lastAttemptAt = System.currentTimeMillis()
      )

      is OutboundPublishResult.Rejected -> dao.markOutboundRejected(
        networkId = networkId,
        envelopeKey = envelopeKey,
        error = publishResult.reason,
        lastAttemptAt = System.currentTimeMillis()
      )

      is OutboundPublishResult.RetryableError -> {
        val attemptCount = dao.getOutboundAttemptCount(networkId, envelopeKey) ?: 0
        val nextRetryAt = System.currentTimeMillis() + computeBackoffMs(attemptCount)
        dao.markOutboundFailed(
          networkId = networkId,
          envelopeKey = envelopeKey,
          nextRetryAt = nextRetryAt,
          error = publishResult.message,
          lastAttemptAt = System.currentTimeMillis()
        )
      }
    }
  }

  /**
   * String.length counts UTF-16 chars, not encoded bytes, and the limit is 64 * 1024 = 65536
   * chars.
   */
  private fun isPayloadWithinLocalLimit(payload: String): Boolean {
    return payload.length <= MAX_OUTBOUND_PAYLOAD_LENGTH
  }

  private fun localPayloadTooLargeError(payloadLength: Int): String {
    return "payload exceeds local maximum length: $payloadLength > $MAX_OUTBOUND_PAYLOAD_LENGTH"
  }

  /**
   * Tries the variants in order. One that is too large locally is skipped without a network call.
   * A remote too-large rejection moves on to the next variant, while an acceptance, any other
   * rejection or a retryable error is returned at once. For example, if the full form is 70000
   * chars and drop_links is 60000, only drop_links is sent, and a warning is logged when it is
   * accepted.
   */
  private suspend fun publishWithContentFallback(
    networkId: String,
    localDeviceId: String,
    envelopeKey: String,
    priority: Int,
    credentials: NetworkCredentials,
    baseEvent: NotificationEvent
  ): OutboundPublishResult {
    val variants = buildContentFallbackVariants(baseEvent)

    variants.forEachIndexed { index, variant ->
      val publishRequest = ExchangePayloadMapper.toPublishRequest(
        networkId = networkId,
        localDeviceId = localDeviceId,
        envelopeKey = envelopeKey,
        priority = priority,
        credentials = credentials,
        event = variant.event
      )

      if (!isPayloadWithinLocalLimit(publishRequest.payload)) {
        // On the last variant there is nothing smaller to try, so the rejection reports that
        // variant's measured length.
        if (index == variants.lastIndex) {
          val localTooLargeReason = localPayloadTooLargeError(publishRequest.payload.length)
          return OutboundPublishResult.Rejected(
            reason = "$localTooLargeReason (all fallback variants exhausted)"
          )
        }
        return@forEachIndexed
      }

      when (val result = outboundPublishClient.publish(publishRequest)) {
        is OutboundPublishResult.Accepted -> {
          if (variant.name != "full") {
            Log.w(
              TAG,
              "Outbound notification sent with reduced optional fields. variant=${variant.name} envelopeKey=$envelopeKey"
            )
          }
          return result
        }

        is OutboundPublishResult.Rejected -> {
          // A too-large rejection of the last variant is returned unchanged.
          if (isPayloadTooLarge(result.reason) && index != variants.lastIndex) {
            return@forEachIndexed
          }
          return result
        }

        is OutboundPublishResult.RetryableError -> return result
      }
    }

    return OutboundPublishResult.Rejected(reason = "payload exceeds maximum length (all fallback variants exhausted)")
  }

  /**
   * Matches any of three phrases, ignoring case, anywhere in a rejection reason.
   */
  private fun isPayloadTooLarge(message: String): Boolean {
    return message.contains("HTTP 413", ignoreCase = true) ||
      message.contains("payload exceeds maximum length", ignoreCase = true) ||
      message.contains("request entity too large", ignoreCase = true)
  }

  /**
   * Builds the list from full to minimal: 9 variants, or 10 when a big picture hash is present.
   * Text is trimmed to 512 chars and the title to 120 before each is dropped entirely.
   */
  private fun buildContentFallbackVariants(
    baseEvent: NotificationEvent
  ): List<NotificationEventVariant> {
    val variants = mutableListOf(NotificationEventVariant("full", baseEvent))
    val hasBigPicture = baseEvent.bigPictureHash.isNullOrBlank().not()

    // With a big picture present, the large icon hash is dropped from every further variant
    val fallbackBase = if (hasBigPicture) baseEvent.copy(largeIconHash = null) else baseEvent
    if (hasBigPicture) {
      variants.add(NotificationEventVariant("drop_large_icon_hash_for_big_picture", fallbackBase))
    }

    // The text- and title-dropping variants are derived from withoutLinksAndActions, so they again
    // carry the icon hashes of fallbackBase instead of the hash-free forms listed just before
    // them.
    val withoutLinks = fallbackBase.copy(links = emptyList())
    val withoutLinksAndActions = withoutLinks.copy(actions = emptyList())
    val withoutLinksActionsTrimmedText = withoutLinksAndActions.copy(
      text = withoutLinksAndActions.text?.take(512)
    )
    val withoutLinksActionsAndText = withoutLinksAndActions.copy(text = null)
    val withoutLinksActionsTextAndShortTitle = withoutLinksActionsAndText.copy(
      title = withoutLinksActionsAndText.title?.take(120)
    )
    val withoutLinksActionsTextAndTitle = withoutLinksActionsAndText.copy(title = null)

    variants.addAll(
      listOf(
        NotificationEventVariant("drop_links", withoutLinks),
        NotificationEventVariant("drop_links_actions", withoutLinksAndActions),
        NotificationEventVariant("drop_links_actions_trim_text", withoutLinksActionsTrimmedText),
        NotificationEventVariant(
          "drop_links_actions_trim_text_large_icon_hash",
          withoutLinksActionsTrimmedText.copy(largeIconHash = null)
        ),
        NotificationEventVariant(
          "drop_links_actions_trim_text_large_icon_hash_big_picture_hash",
          withoutLinksActionsTrimmedText.copy(
            largeIconHash = null,
            bigPictureHash = null
          )
        ),
        NotificationEventVariant("drop_links_actions_text", withoutLinksActionsAndText),
        NotificationEventVariant(
          "drop_links_actions_text_trim_title",
          withoutLinksActionsTextAndShortTitle
        ),
        NotificationEventVariant(
          "drop_links_actions_text_title",
          withoutLinksActionsTextAndTitle
        )
      )
    )
    return variants
  }

  /**
   * Negative counts act as 0 and the exponent is capped before shifting. With a 1000 ms base, a
   * cap of 6 and a 300000 ms maximum, attempt 3 gives 8000 ms and attempt 10 gives 64000 ms.
   */
  private fun computeBackoffMs(attemptCount: Int): Long {
    val safeAttempt = attemptCount.coerceAtLeast(0)
    val exponent = safeAttempt.coerceAtMost(DynamicAppConfig.outboundBackoffMaxExponent)
    val factor = 1L shl exponent
    return (DynamicAppConfig.outboundBackoffBaseMs * factor).coerceAtMost(DynamicAppConfig.outboundBackoffMaxMs)
  }

  /**
   * The device name from the linking preference overrides the record's stored source name when it
   * is set. Icon and picture bytes are never sent here: they travel as resource envelopes, and the
   * payload carries only their hashes.
   */
  private fun NotificationRecord.toNotificationEvent(
    outboundSourceDeviceName: String? = null
  ): NotificationEvent {
    return NotificationEvent(
      key = notificationKey,
      packageName = packageName,
      title = title,
      text = text,
      category = category,
      priority = priority,
      postedAt = postedAt,
      capturedAt = capturedAt,
      removedAt = removedAt,
      groupKey = groupKey,
      actions = actions,
      appIcon = null,
      appIconHash = appIconHash,
      notificationColor = this.notificationColor,
      largeIcon = null,
      largeIconHash = largeIconHash,
      bigPicture = null,
      bigPictureHash = bigPictureHash,
      notificationStyle = notificationStyle,
      channelId = channelId,
      links = links,
      deviceId = deviceId,
      sourceDeviceName = outboundSourceDeviceName ?: sourceDeviceName,
      keepUntilManual = keepUntilManual
    )
  }

  /**
   * The name is used only to tell the full form apart and to label the warning log.
   */
  private data class NotificationEventVariant(
    val name: String,
    val event: NotificationEvent
  )

  private companion object {
    private const val TAG = "OutboundQueueProcessor"
    /**
     * Applied to envelope keys; longer keys are skipped in processTick.
     */
    private const val MAX_CORRELATION_ID_LENGTH = 128
    private const val MAX_OUTBOUND_PAYLOAD_LENGTH = 64 * 1024
    private const val DEFAULT_PRIORITY = 1

    // Shared across instances, hence volatile
    @Volatile private var cachedBrokerCapacity: Int = DynamicAppConfig.outboundBatchSize
    /**
     * Starting at 0 makes the first tick in a process fetch the capacity, since now minus 0 is far
     * above 300000.
     */
    @Volatile private var capacityCachedAt: Long = 0L
  }
}
