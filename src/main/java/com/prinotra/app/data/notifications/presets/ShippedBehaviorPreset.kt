/*
 * Holds one shipped preset behavior with its filter settings as plain data; enabled and
 * stopOnMatch default to true, keepUntilManual to false, and repostPriorityOverride to null.
 */
package com.prinotra.app.data.notifications.presets

data class ShippedBehaviorPreset(
    val behaviorId: String,
    val kind: PresetKind,
    val behaviorName: String,
    val filterName: String,
    val filterOrigin: String,
    val systemOrderInList: Int,
    val enabled: Boolean = true,
    val stopOnMatch: Boolean = true,
    val handling: String,
    val repostPriorityOverride: String? = null,
    val syncDirective: String,
    val keepUntilManual: Boolean = false,
    val extendedFilter: ShippedExtendedFilterSpec,
    val textFilter: ShippedTextFilterSpec = ShippedTextFilterSpec(),
    val restoreDescription: String = "",
)
