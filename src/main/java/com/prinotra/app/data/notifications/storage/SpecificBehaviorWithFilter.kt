package com.prinotra.app.data.notifications.storage

/**
 * Pairs a stored behavior with its filter preset so toRule can build a complete rule.
 */
data class SpecificBehaviorWithFilter(
    val behavior: SpecificBehaviorEntity,
    val filter: FeedFilterWithRelations
)
