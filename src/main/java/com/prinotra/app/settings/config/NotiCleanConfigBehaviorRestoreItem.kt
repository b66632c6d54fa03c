/*
 * Pairs a restore action for one named behavior with optional backup and local copies, each as an
 * object and as JSON, plus a system-preset clash flag.
 */
package com.prinotra.app.settings.config

data class NotiCleanConfigBehaviorRestoreItem(
    val action: NotiCleanConfigPresetRestoreAction,
    val name: String,
    val filterPresetName: String,
    val clashesWithSystemPreset: Boolean = false,
    val backup: NotiCleanConfigBehavior? = null,
    val local: NotiCleanConfigBehavior? = null,
    val backupJson: String? = null,
    val localJson: String? = null
)
