/*
 * A Room result that pairs a behavior row with the filter preset whose id equals its filterId.
 */
package com.prinotra.app.data.notifications.storage

import androidx.room.Embedded
import androidx.room.Relation

data class SpecificBehaviorWithFilter(
    @Embedded val behavior: SpecificBehaviorEntity,
    @Relation(
        parentColumn = "filterId",
        entityColumn = "id",
        entity = FeedFilterPresetEntity::class,
    )
    val filter: FeedFilterWithRelations
)
