/*
 * Bundles choices for applying a restore: one decision per preference key, conflict decisions, and
 * preset and behavior names to add or delete locally.
 */
package com.prinotra.app.settings.config

/**
 * Both behavior-name sets default to empty, so callers handling only presets and preferences can
 * omit them.
 */
data class NotiCleanConfigRestoreApplyChoices(
    val preferenceDecisions: Map<NotiCleanConfigPreferenceKey, NotiCleanConfigPreferenceDecision>,
    val conflictDecisions: List<NotiCleanConfigRestoreDecision>,
    val addPresetNames: Set<String>,
    val deleteLocalPresetNames: Set<String>,
    val addBehaviorNames: Set<String> = emptySet(),
    val deleteLocalBehaviorNames: Set<String> = emptySet(),
)
