/*
 * Records the chosen policy for one backup entry, plus an optional replacement name.
 */
package com.prinotra.app.settings.config

data class NotiCleanConfigRestoreDecision(
    val kind: NotiCleanConfigEntryKind,
    val backupName: String,
    val policy: NotiCleanConfigConflictPolicy,
    val renamedTo: String? = null
)
