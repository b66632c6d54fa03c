/*
 * Holds one inbound envelope after mapping: sender details, notification content,
 * event/capture/removal times, and optional icon and picture bytes alongside their hashes, with a
 * derived key for ordering envelopes.
 */
package com.prinotra.app.data.exchange.shared

/**
 * Immutable mapped inbound envelope.
 */
data class InboundMappedEnvelope(
    val payloadType: String,
    val envelopeKey: String,
    val senderDeviceId: String,
    val sourceDeviceName: String? = null,
    val priority: Int?,
    val notificationKey: String,
    val packageName: String,
    val title: String?,
    val text: String?,
    val eventTimestampMs: Long,
    val capturedAtMs: Long,
    val removedAtMs: Long?,
    val groupKey: String?,
    val actions: List<String>,
    val appIconHash: String?,
    val appIcon: ByteArray?,
    val notificationColor: Int?,
    val largeIconHash: String?,
    val largeIcon: ByteArray?,
    val bigPictureHash: String?,
    val bigPicture: ByteArray?,
    val notificationStyle: String?,
    val links: List<String>,
    val isGroup: Boolean = false
) {
    /**
     * Pairs event time with envelopeKey so envelopes with equal timestamps stay distinguishable,
     * e.g. (1000, "a") and (1000, "b").
     */
    val applyOrderingKey: Pair<Long, String>
        get() = eventTimestampMs to envelopeKey
}
