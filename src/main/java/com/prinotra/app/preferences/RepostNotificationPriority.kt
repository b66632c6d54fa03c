package com.prinotra.app.preferences

/**
 * Priority of a reposted notification (one repost channel each); persisted by storageValue.
 */
enum class RepostNotificationPriority(val storageValue: String) {
    MAX("max"),
    HIGH("high"),
    DEFAULT("default"),
    LOW("low"),
    MIN("min");

    companion object {
        fun fromStorage(value: String?): RepostNotificationPriority {
            // Unknown or missing stored values fall back to DEFAULT, so a renamed storageValue
            // resets saved choices.
            return entries.firstOrNull { it.storageValue == value } ?: DEFAULT
        }
    }
}
