/*
 * Pairs the label to show with the URL to open.
 */
package com.prinotra.app.data.notifications.shared

data class NotificationLinkPresentation(
    val displayText: String,
    val launchUrl: String
)
