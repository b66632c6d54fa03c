/*
 * Describes a shipped preset's extended filter as plain strings; a blank field means unset, and
 * list fields hold separated values.
 */
package com.prinotra.app.data.notifications.presets

data class ShippedExtendedFilterSpec(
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
