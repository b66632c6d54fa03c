/*
 * Holds one captured notification as an immutable record of identity, timing, text, flags and
 * image bytes, where each of the three images has an optional hash string alongside it.
 */
package com.prinotra.app.data.notifications.capture

/**
 * Kotlin's generated equals and hashCode compare the ByteArray fields by reference, so two events
 * holding identical image bytes in separate arrays are unequal.
 */
data class NotificationEvent(
    val key: String,
    val packageName: String,
    val title: String?,
    val text: String?,
    val category: String? = null,
    val priority: Int? = null,
    val ongoing: Boolean = false,
    val postedAt: Long,
    val capturedAt: Long,
    val removedAt: Long?,
    val groupKey: String?,
    val actions: List<String>,
    val appIcon: ByteArray?,
    val appIconHash: String? = null,
    val notificationColor: Int?,
    val largeIcon: ByteArray?,
    val largeIconHash: String? = null,
    val bigPicture: ByteArray?,
    val bigPictureHash: String? = null,
    val notificationStyle: String?,
    val channelId: String?,
    val links: List<String>,
    val deviceId: String?,
    val sourceDeviceName: String? = null,
    val isGroup: Boolean = false,
    val keepUntilManual: Boolean = false
)
