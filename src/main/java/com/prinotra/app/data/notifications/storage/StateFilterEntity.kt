package com.prinotra.app.data.notifications.storage

/**
 * orIndex defaults to 0, and the list fields default to empty strings.
 */
data class StateFilterEntity(
    val id: Long = 0,
    val filterId: Long,
    val orIndex: Int = 0,
    val states: String = "",
    val keep: Boolean = false,
    val behaviors: String = "",
    val behaviorIds: String = ""
)
