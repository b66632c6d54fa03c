/*
 * Choice between keeping the current preference value or applying the backup's.
 */
package com.prinotra.app.settings.config

enum class NotiCleanConfigPreferenceDecision {
    KEEP_CURRENT,
    APPLY_BACKUP,
}
