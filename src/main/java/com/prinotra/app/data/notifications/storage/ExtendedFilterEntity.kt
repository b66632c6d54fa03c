package com.prinotra.app.data.notifications.storage

/**
 * Every criterion defaults to an empty string rather than null; orIndex defaults to 0, and id 0
 * marks a row not yet assigned a key.
 */
data class ExtendedFilterEntity(
    val id: Long = 0L,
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
