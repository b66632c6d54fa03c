/*
 * Holds a set of filter selections: each list defaults to empty and each mode string to null, so a
 * default instance has nothing selected.
 */
package com.prinotra.app.ui.screens.feed

data class ExtendedOrBlockState(
    val selectedAppPackages: List<String> = emptyList(),
    val selectedCategories: List<String> = emptyList(),
    val selectedPriorities: List<Int> = emptyList(),
    val selectedOrigins: List<String> = emptyList(),
    val selectedOriginDeviceIds: List<String> = emptyList(),
    val selectedChannelIds: List<String> = emptyList(),
    val selectedActionMode: String? = null,
    val selectedActionLabels: List<String> = emptyList(),
    val selectedGroupingMode: String? = null,
)
