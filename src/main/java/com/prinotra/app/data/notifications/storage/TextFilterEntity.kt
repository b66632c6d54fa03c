package com.prinotra.app.data.notifications.storage

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Rows are deleted with their parent filter. The unique index allows one row per title within each
 * or_index group of a filter, so a duplicate insert fails unless a conflict strategy is given.
 */
@Entity(
    tableName = "text_filters",
    foreignKeys = [ForeignKey(
        entity = NotificationFilterEntity::class,
        parentColumns = ["id"],
        childColumns = ["filter_id"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [
        Index("filter_id"),
        Index(value = ["filter_id", "or_index"]),
        Index(value = ["filter_id", "or_index", "title"], unique = true)
    ]
)
/**
 * One text condition of a filter; rows sharing orIndex form one group.
 */
data class TextFilterEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    @ColumnInfo(name = "filter_id") val filterId: Long,
    @ColumnInfo(name = "or_index") val orIndex: Int,
    val title: String = "",
    val text: String = ""
)
