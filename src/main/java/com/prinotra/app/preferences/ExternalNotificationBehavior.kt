package com.prinotra.app.preferences

/**
 * What happens to notifications received from linked devices; persisted by storageValue.
 */
enum class ExternalNotificationBehavior(val storageValue: String) {
    RECEIVE("receive"),
    REPOST("repost");

    companion object {
        fun fromStorage(value: String?): ExternalNotificationBehavior {
            // Unknown or missing stored values fall back to RECEIVE, so the storageValue strings
            // must not change.
            return entries.firstOrNull { it.storageValue == value } ?: RECEIVE
        }
    }
}
