/*
 * Room entity for extra filter criteria, with each row tied to a feed_filter_presets row through
 * filterId. Deleting that preset deletes its rows by cascade.
 */
package com.prinotra.app.data.notifications.storage

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The index on filterId lets lookups by preset, and the cascading delete, avoid scanning the whole
 * table.
 */
@Entity(
    tableName = "extended_filters",
    foreignKeys = [ForeignKey(
        entity = FeedFilterPresetEntity::class,
        parentColumns = ["id"],
        childColumns = ["filterId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("filterId")]
)
data class ExtendedFilterEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val filterId: Long,
    val orIndex: Int = 0,
    val appPackages: String = "",
    val categories: String = "",
    val priorities: String = "",
    val origins: String = "",
    val deviceIds: String = "",
    val channelIds: String = "",
    val hasActions: String = "",
    val actions: String = "",
    val isGrouping: String = "",
)
