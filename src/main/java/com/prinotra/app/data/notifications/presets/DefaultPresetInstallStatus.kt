/*
 * Three install states of a default preset: missing, edited or unchanged.
 */
package com.prinotra.app.data.notifications.presets

enum class DefaultPresetInstallStatus {
    MISSING,
    EDITED,
    UNCHANGED,
}
