/*
 * Holds one notification feed entry as immutable values: source-device and link identity,
 * timestamps, shown and raw text, icon and picture bytes, envelope delivery state, links, action
 * labels and applied-behavior details.
 */
package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.rules.DeviceOrigin

/**
 * The generated equals and hashCode compare the three ByteArray fields by reference, so two items
 * whose icons hold equal bytes in separate arrays are unequal. No check ties paired fields such as
 * title and rawTitle, or origin and deviceOrigin, to each other.
 */
data class NotificationFeedItemUiModel(
    val id: Long,
    val notificationKey: String,
    val deviceId: String?,
    val packageName: String,
    val isFromLocalDevice: Boolean,
    val origin: DeviceOrigin,
    val isLinked: Boolean,
    val appName: String,
    val postedAt: Long,
    val capturedAt: Long,
    val removedAt: Long?,
    val title: String,
    val rawTitle: String?,
    val bodyPreview: String,
    val bodyFull: String,
    val rawBody: String?,
    val sourceDeviceName: String?,
    val deviceOrigin: String,
    val notificationStyle: String?,
    val notificationColor: Int?,
    val appIconBytes: ByteArray?,
    val largeIconBytes: ByteArray?,
    val bigPictureBytes: ByteArray?,
    val networkId: String?,
    val envelopeKey: String?,
    val envelopePriority: Int?,
    val inboundState: String?,
    val outboundState: String?,
    val envelopeStatus: EnvelopeStatusUi?,
    val outboundLastFallbackTier: Int?,
    val lastAttemptAt: Long?,
    val links: List<String>,
    val actionLabels: List<String>,
    val keepUntilManual: Boolean,
    val channelId: String?,
    val category: String?,
    val priority: Int?,
    val appliedBehaviorId: String?,
    val appliedBehaviorName: String?
)
