/*
 * Describes one entry from a backup that clashes with an existing entry during restore, optionally
 * carrying the local and backup JSON, which both default to null.
 */
package com.prinotra.app.settings.config

data class NotiCleanConfigRestoreConflict(
    val kind: NotiCleanConfigEntryKind,
    val backupName: String,
    val displayName: String,
    val clashesWithSystemPreset: Boolean,
    val localJson: String? = null,
    val backupJson: String? = null
)
