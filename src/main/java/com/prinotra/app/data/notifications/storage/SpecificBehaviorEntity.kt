/*
 * Room row for one named, ordered rule tied to a feed filter preset, carrying its handling and
 * sync settings.
 */
package com.prinotra.app.data.notifications.storage

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * RESTRICT blocks deleting a filter preset while any behavior still references it, and inserting a
 * duplicate name fails.
 */
@Entity(
    tableName = "specific_behaviors",
    foreignKeys = [ForeignKey(
        entity = FeedFilterPresetEntity::class,
        parentColumns = ["id"],
        childColumns = ["filterId"],
        onDelete = ForeignKey.RESTRICT
    )],
    indices = [
        Index(value = ["orderInList"]),
        Index(value = ["filterId"]),
        Index(value = ["name"], unique = true),
    ],
)
/**
 * Handling, override and sync values are kept as plain strings here.
 */
data class SpecificBehaviorEntity(
    @PrimaryKey val id: String,
    val orderInList: Int,
    val name: String,
    val origin: String = "user",
    val enabled: Boolean,
    val stopOnMatch: Boolean,
    val filterId: Long,
    val handling: String,
    val repostPriorityOverride: String?,
    val syncDirective: String,
    val keepUntilManual: Boolean,
)
