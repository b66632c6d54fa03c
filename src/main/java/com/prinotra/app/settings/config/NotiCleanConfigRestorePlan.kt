/*
 * Bundles a restore's inputs: the config file, preference diffs, preset and behavior items,
 * conflicts, and lists of new names.
 */
package com.prinotra.app.settings.config

/**
 * Only behaviorItems has a default, an empty list, so callers may omit it; every other field must
 * be supplied.
 */
data class NotiCleanConfigRestorePlan(
    val config: NotiCleanConfigFile,
    val preferenceDiffs: List<NotiCleanConfigPreferenceDiff>,
    val presetItems: List<NotiCleanConfigPresetRestoreItem>,
    val behaviorItems: List<NotiCleanConfigBehaviorRestoreItem> = emptyList(),
    val conflicts: List<NotiCleanConfigRestoreConflict>,
    val newFilterPresetNames: List<String>,
    val newBehaviorNames: List<String>
)
