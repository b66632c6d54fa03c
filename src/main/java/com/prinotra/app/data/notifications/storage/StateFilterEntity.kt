/*
 * A Room table of state filters tied to a filter preset. Deleting the preset cascades to its rows,
 * and the filterId index supports that lookup and delete.
 */
package com.prinotra.app.data.notifications.storage

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "stateFilters",
    foreignKeys = [ForeignKey(
        entity = FeedFilterPresetEntity::class,
        parentColumns = ["id"],
        childColumns = ["filterId"],
        onDelete = ForeignKey.CASCADE
    )],
    indices = [Index("filterId")]
)
data class StateFilterEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val filterId: Long,
    val orIndex: Int = 0,
    val states: String = "",
    val keep: Boolean = false,
    val behaviors: String = "",
    val behaviorIds: String = ""
)
