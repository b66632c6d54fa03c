/*
 * Binds one filter to one action as a named, ordered rule.
 */
package com.prinotra.app.data.notifications.rules

/**
 * Only id, order, name, filter and action lack defaults; enabled and stopOnMatch default to true,
 * isSystem to false.
 */
data class SpecificBehaviorRule(
    val id: String,
    val order: Int,
    val name: String,
    val isSystem: Boolean = false,
    val enabled: Boolean = true,
    val stopOnMatch: Boolean = true,
    val filterPresetId: Long = 0L,
    val filterPresetName: String? = null,
    val filter: SpecificBehaviorFilter,
    val action: SpecificBehaviorAction
)
