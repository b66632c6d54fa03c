/*
 * Tells whether a config entry is a filter preset or a behavior.
 */
package com.prinotra.app.settings.config

enum class NotiCleanConfigEntryKind {
    FILTER_PRESET,
    BEHAVIOR,
}
