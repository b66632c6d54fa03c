/*
 * Possible outcomes when restoring a single filter preset against local ones.
 */
package com.prinotra.app.settings.config

enum class NotiCleanConfigPresetRestoreAction {
    ADD,
    SKIP_EQUAL,
    DIFF,
    DELETE_LOCAL,
}
