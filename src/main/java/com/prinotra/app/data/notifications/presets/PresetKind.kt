/*
 * Separates presets into two kinds, system and default.
 */
package com.prinotra.app.data.notifications.presets

enum class PresetKind {
    SYSTEM,
    DEFAULT,
}
