/*
 * Room entity for named filter presets, which ExtendedFilterEntity rows reference by id.
 */
package com.prinotra.app.data.notifications.storage

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on name means no two presets can share a name.
 */
@Entity(
    tableName = "feed_filter_presets",
    indices = [Index(value = ["name"], unique = true)],
)
data class FeedFilterPresetEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val name: String,
    val origin: String = "user",
)
