package com.prinotra.app.settings.config

/**
 * One row in the preset restore comparison, keyed by filter name. Preset and JSON fields are null
 * when that side has no such filter; the defaults describe a row with no system-preset clash and
 * no linked behavior.
 */
data class NotiCleanConfigPresetRestoreItem(
    val action: NotiCleanConfigPresetRestoreAction,
    val name: String,
    /** When true, the backup filter's name clashes with a built-in system preset. */
    val clashesWithSystemPreset: Boolean = false,
    val backup: NotiCleanConfigFilterPreset? = null,
    val local: NotiCleanConfigFilterPreset? = null,
    val backupJson: String? = null,
    val localJson: String? = null,
    /** How linked behavior JSON (if any) compares on local vs backup. */
    val linkedCompare: NotiCleanConfigLinkedBehaviorCompare = NotiCleanConfigLinkedBehaviorCompare.NONE,
    /** Local behavior linked to the filter, if any. */
    val localLinkedBehavior: NotiCleanConfigBehavior? = null,
    /** Backup copy of the linked behavior, if any. */
    val backupLinkedBehavior: NotiCleanConfigBehavior? = null,
    val localLinkedBehaviorJson: String? = null,
    val backupLinkedBehaviorJson: String? = null,
)
