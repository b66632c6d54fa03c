/*
 * Holds one notification's envelope, retry and error fields as plain values. Every field except
 * notificationId and attemptCount is nullable.
 */
package com.prinotra.app.data.notifications.storage

data class FeedEnvelopeSummary(
    val notificationId: Long,
    val networkId: String?,
    val envelopeKey: String?,
    val inboundState: String?,
    val outboundState: String?,
    val attemptCount: Int,
    val nextRetryAt: Long?,
    val inFlightUntil: Long?,
    val lastAttemptAt: Long?,
    val outboundLastFallbackTier: Int?,
    val envelopePriority: Int?,
    val error: String?,
)
