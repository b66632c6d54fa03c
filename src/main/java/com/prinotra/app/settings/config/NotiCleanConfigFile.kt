/*
 * Top-level export document holding a schema version defaulting to 4, export time, optional source
 * device id, preferences, presets and behaviors.
 */
package com.prinotra.app.settings.config

data class NotiCleanConfigFile(
    val schemaVersion: Int = 4,
    val exportedAtMs: Long,
    val sourceDeviceId: String? = null,
    val preferences: NotiCleanConfigPreferences,
    val filterPresets: List<NotiCleanConfigFilterPreset> = emptyList(),
    val behaviors: List<NotiCleanConfigBehavior> = emptyList(),
)
