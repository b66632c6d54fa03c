/*
 * The three preferences that a diff entry's key can refer to.
 */
package com.prinotra.app.settings.config

enum class NotiCleanConfigPreferenceKey {
    DEFAULT_BEHAVIORS,
    RETENTION,
    INCLUDE_DEVICE_NAME,
}
