package com.prinotra.app.data.notifications.storage

/**
 * A user-ordered rule whose orderInList sets its position; stopOnMatch can end matching at this
 * rule.
 */
internal data class SpecificBehaviorEntity(
    val id: String,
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
