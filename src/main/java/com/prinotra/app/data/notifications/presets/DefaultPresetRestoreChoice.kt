/*
 * Four choices for restoring a default preset, one being to ignore it.
 */
package com.prinotra.app.data.notifications.presets

enum class DefaultPresetRestoreChoice {
    RESTORE_MISSING,
    REVERT,
    KEEP_COPY_AND_RESTORE,
    IGNORE,
}
