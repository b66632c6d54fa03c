package com.prinotra.app.data.notifications.storage

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room table of queued outbound envelopes; id is assigned by Room on insert when left at zero, so
 * callers never set it.
 */
@Entity(tableName = "outbound_envelopes")
data class OutboundEnvelopeEntity(
  @PrimaryKey(autoGenerate = true) val id: Long = 0,
  val networkId: String,
  val envelopeKey: String,
  val notificationId: Long? = null,
  val resourceId: Long? = null,
  val priority: Int = 1,
  val state: String,
  val attemptCount: Int,
  val nextRetryAt: Long,
  val inFlightUntil: Long?,
  val lastAttemptAt: Long?,
  val outboundLastFallbackTier: Int?,
  val error: String?,
)
