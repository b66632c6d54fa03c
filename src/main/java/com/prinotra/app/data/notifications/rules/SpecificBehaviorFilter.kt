/*
 * Describes notification filter criteria as plain immutable data, with no matching logic of its
 * own.
 */
package com.prinotra.app.data.notifications.rules

/**
 * All fields default to empty or null, so SpecificBehaviorFilter() carries no criteria; title and
 * text each take one optional matcher as well as a list.
 */
data class SpecificBehaviorFilter(
    val sourceApps: Set<String> = emptySet(),
    val titleMatcher: TextMatcher? = null,
    val textMatcher: TextMatcher? = null,
    val titleMatchers: List<TextMatcher> = emptyList(),
    val textMatchers: List<TextMatcher> = emptyList(),
    val categories: Set<String> = emptySet(),
    val priorities: Set<Int> = emptySet(),
    val origins: Set<DeviceOrigin> = emptySet(),
    val originDeviceIds: Set<String> = emptySet(),
    val appChannelIds: Set<String> = emptySet(),
    val hasActions: Boolean? = null,
    val actionLabels: Set<String> = emptySet(),
    val isGrouping: Boolean? = null
)
