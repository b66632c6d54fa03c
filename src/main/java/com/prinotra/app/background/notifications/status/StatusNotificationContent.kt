/*
 * Holds the title, body text and priority for one status notification.
 */
package com.prinotra.app.background.notifications.status

data class StatusNotificationContent(
    val title: String,
    val text: String,
    val priority: Int
)
