package com.prinotra.app.data.notifications.storage

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a notification or resource keeps the envelope row and clears its link.
 */
@Entity(
    tableName = "inbound_messages",
    foreignKeys = [
        ForeignKey(
            entity = NotificationEntity::class,
            parentColumns = ["id"],
            childColumns = ["notificationId"],
            onDelete = ForeignKey.SET_NULL,
        ),
        ForeignKey(
            entity = ResourceEntity::class,
            parentColumns = ["id"],
            childColumns = ["resourceId"],
            onDelete = ForeignKey.SET_NULL,
        ),
    ],
    indices = [
        Index(value = ["networkId", "envelopeKey"], unique = true),
        Index(value = ["notificationId"]),
        Index(value = ["resourceId"]),
    ],
)
data class InboundEnvelopeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val networkId: String,
    val envelopeKey: String,
    val notificationId: Long? = null,
    val resourceId: Long? = null,
    val priority: Int = 1,
    val state: String,
    val attemptCount: Int,
    val lastAttemptAt: Long?,
    val error: String?,
)
