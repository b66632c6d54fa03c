/*
 * Holds one extended filter, and every field defaults to empty or zero. deviceIds may join several
 * IDs with a unit separator.
 */
package com.prinotra.app.settings.config

data class NotiCleanConfigExtendedFilter(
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
