package com.prinotra.app.data.exchange

/**
 * Versioned payload format for notification exchange.
 */
data class ExchangePayloadV1(
    // Version & type
    val version: Int = 1,
    val type: String = "notification",

    // Identity & deduplication
    val envelopeKey: String,
    val sourceDeviceId: String,
    val sourceDeviceName: String? = null,
    val eventTimestampMs: Long,
    val capturedAtMs: Long,

    // Core notification data
    val notificationKey: String,
    val packageName: String,
    val notificationPriority: Int? = null,
    val title: String?,
    val text: String?,
    val removedAtMs: Long? = null,

    // Grouping
    val groupKey: String? = null,

    // Action labels (no live intents)
    val actions: List<String> = emptyList(),

    // App icon
    val appIconHash: String? = null,
    val appIcon: ByteArray? = null,

    // Notification color
    val notificationColor: Int? = null,

    // Large icon
    val largeIconHash: String? = null,
    val largeIcon: ByteArray? = null,

    // Big picture
    val bigPictureHash: String? = null,
    val bigPicture: ByteArray? = null,

    // Style metadata
    val notificationStyle: String? = null,

    // Extracted links
    val links: List<String> = emptyList(),

    // Group marker
    val isGroup: Boolean = false
)
