/*
 * Holds one named behavior with its order, enabled and stop-on-match flags, handling and sync
 * directive as strings, and an optional filter preset.
 */
package com.prinotra.app.settings.config

data class NotiCleanConfigBehavior(
    val name: String,
    val order: Int,
    val enabled: Boolean = true,
    val stopOnMatch: Boolean = true,
    val handling: String,
    val repostPriorityOverride: String? = null,
    val syncDirective: String,
    val keepUntilManual: Boolean = false,
    val filterPresetName: String = "",
    val filter: NotiCleanConfigFilterPreset? = null
)
