/*
 * Names four notification handling choices as a plain enum with no behavior.
 */
package com.prinotra.app.data.notifications.rules

enum class SpecificNotificationHandling {
    STORE,
    DISMISS,
    REPOST,
    IGNORE
}
