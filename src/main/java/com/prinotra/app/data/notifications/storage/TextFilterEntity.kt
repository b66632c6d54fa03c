package com.prinotra.app.data.notifications.storage

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Rows are deleted with their parent filter. The unique index allows one row per title within each
 * orIndex group of a filter, so a duplicate insert fails unless a conflict strategy is given.
 */
@Entity(
    tableName = "text_filters",
    foreignKeys = [ForeignKey(
        entity = FeedFilterPresetEntity::class,
        parentColumns = ["id"],
        childColumns = ["filterId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [
        Index("filterId"),
        Index(value = ["filterId", "orIndex"]),
        Index(value = ["filterId", "orIndex", "title"], unique = true)
    ]
)
/**
 * One text condition of a filter; rows sharing orIndex form one group.
 */
data class TextFilterEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val filterId: Long,
    val orIndex: Int,
    val title: String = "",
    val text: String = ""
)
