/*
 * Pairs one shipped preset with its current install status.
 */
package com.prinotra.app.data.notifications.presets

data class DefaultPresetRestoreItem(
    val preset: ShippedBehaviorPreset,
    val status: DefaultPresetInstallStatus,
)
