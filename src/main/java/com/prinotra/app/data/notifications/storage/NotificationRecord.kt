/*
 * Holds one stored notification as a read-only value, grouping its identity and timing, its
 * displayed content and icon bytes with their hashes, and the inbound and outbound delivery
 * bookkeeping such as attempt counts and retry times.
 */
package com.prinotra.app.data.notifications.storage

/**
 * Every property is a val, so changes are made through copy(); actions and links are never null
 * but can be empty.
 */
data class NotificationRecord(
    val id: Long,
    val notificationKey: String,
    val deviceId: String?,
    val sourceDeviceName: String?,
    val packageName: String,
    val postedAt: Long,
    val capturedAt: Long,
    val removedAt: Long?,
    val groupKey: String?,
    val isGroup: Boolean,
    val title: String?,
    val text: String?,
    val category: String?,
    val priority: Int?,
    val notificationStyle: String?,
    val channelId: String?,
    val notificationColor: Int?,
    val actions: List<String>,
    val links: List<String>,
    val appIcon: ByteArray?,
    val largeIcon: ByteArray?,
    val bigPicture: ByteArray?,
    val appIconHash: String?,
    val largeIconHash: String?,
    val bigPictureHash: String?,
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
    val keepUntilManual: Boolean,
    val appliedBehaviorId: String?,
)
