/*
 * Maps each behavior to the string used in storage and back.
 */
package com.prinotra.app.preferences

enum class ThisDeviceNotificationBehavior(val storageValue: String) {
    STORE("store"),
    DISMISS("dismiss"),
    REPOST("repost");

    companion object {
        fun fromStorage(value: String?): ThisDeviceNotificationBehavior {
            // A null or unrecognized value falls back to STORE.
            return entries.firstOrNull { it.storageValue == value } ?: STORE
        }
    }
}
