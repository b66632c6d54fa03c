/*
 * Room table row for one queued outbound envelope, linking a network to a notification or resource
 * and tracking its delivery state, retry timing and in-flight lease.
 */
package com.prinotra.app.data.notifications.storage

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a notification deletes its envelopes, while deleting a resource only clears resourceId.
 * The unique indices allow at most one row per network for each notification, resource or
 * envelopeKey. SQLite treats nulls as distinct in unique indices, so rows with a null
 * notificationId or resourceId never collide.
 */
@Entity(
  tableName = "outbound_envelopes",
  foreignKeys = [
    ForeignKey(
      entity = NotificationEntity::class,
      parentColumns = ["id"],
      childColumns = ["notificationId"],
      onDelete = ForeignKey.CASCADE,
    ),
    ForeignKey(
      entity = ResourceEntity::class,
      parentColumns = ["id"],
      childColumns = ["resourceId"],
      onDelete = ForeignKey.SET_NULL,
    ),
  ],
  indices = [
    Index(value = ["networkId", "state", "nextRetryAt"]),
    Index(value = ["priority", "state", "nextRetryAt"]),
    Index(value = ["inFlightUntil"]),
    Index(value = ["envelopeKey"]),
    Index(value = ["notificationId"]),
    Index(value = ["resourceId"]),
    Index(value = ["networkId", "notificationId"], unique = true),
    Index(value = ["networkId", "resourceId"], unique = true),
    Index(value = ["networkId", "envelopeKey"], unique = true),
  ],
)
data class OutboundEnvelopeEntity(
  @PrimaryKey(autoGenerate = true) val id: Long = 0,
  val networkId: String,
  val envelopeKey: String,
  val notificationId: Long? = null,
  val resourceId: Long? = null,
  val priority: Int = 1,
  val state: String,
  val attemptCount: Int,
  val nextRetryAt: Long?,
  val inFlightUntil: Long?,
  val lastAttemptAt: Long?,
  val outboundLastFallbackTier: Int?,
  val error: String?,
  val createdAt: Long = System.currentTimeMillis(),
)
