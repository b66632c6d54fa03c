package com.prinotra.app.data.notifications.storage

/**
 * A preset built without an origin gets "user"; id defaults to 0L.
 */
data class FeedFilterPresetEntity(
    val id: Long = 0L,
    val name: String,
    val origin: String = "user",
)
