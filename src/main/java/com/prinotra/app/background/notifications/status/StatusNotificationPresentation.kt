/*
 * Selects how much the status notification shows: compact or minimized.
 */
package com.prinotra.app.background.notifications.status

enum class StatusNotificationPresentation {
    COMPACT,
    MINIMIZED
}
