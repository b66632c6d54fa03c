package com.prinotra.app.data.notifications.storage

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import androidx.room.TypeConverters

/**
 * Indices on packageName and postedAt back lookups by app and time-ordered queries; dropping
 * either changes the Room schema and needs a migration.
 */
@Entity(
    tableName = "notifications",
    foreignKeys = [
        ForeignKey(
            entity = SpecificBehaviorEntity::class,
            parentColumns = ["id"],
            childColumns = ["appliedBehaviorId"],
            onDelete = ForeignKey.SET_NULL
        )
    ],
    indices = [
        Index(value = ["notificationKey"]),
        Index(value = ["packageName"]),
        Index(value = ["postedAt"]),
        Index(value = ["notificationKey", "deviceId", "removedAt", "postedAt", "id"]),
        Index(value = ["notificationKey", "deviceId", "id"]),
        Index(value = ["appIconHash"]),
        Index(value = ["largeIconHash"]),
        Index(value = ["bigPictureHash"]),
        Index(value = ["channelId"]),
        Index(value = ["appliedBehaviorId"])
    ]
)
/**
 * The converters let Room store the actions and links lists as JSON text columns; without them
 * Room cannot persist List<String> fields.
 */
@TypeConverters(NotificationTypeConverters::class)
data class NotificationEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val notificationKey: String,
    val deviceId: String?,
    val sourceDeviceName: String? = null,
    val packageName: String,
    val postedAt: Long,
    val capturedAt: Long,
    val removedAt: Long?,
    val groupKey: String?,
    val isGroup: Boolean = false,
    val title: String?,
    val text: String?,
    val category: String?,
    val priority: Int?,
    val notificationStyle: String?,
    val channelId: String?,
    val notificationColor: Int?,
    val actions: List<String>,
    val links: List<String>,
    val debounceRate: Int = 1,
    val appliedBehaviorId: String? = null,
    val appIconHash: String? = null,
    val largeIconHash: String? = null,
    val bigPictureHash: String? = null
)
