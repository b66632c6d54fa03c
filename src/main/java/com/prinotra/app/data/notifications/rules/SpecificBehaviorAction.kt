/*
 * Describes the action a specific behavior rule requests. Only handling is required; the defaults
 * are a null repost priority override, FOLLOW_DEFAULT sync and keepUntilManual false.
 */
package com.prinotra.app.data.notifications.rules

import com.prinotra.app.preferences.RepostNotificationPriority

data class SpecificBehaviorAction(
    val handling: SpecificNotificationHandling,
    val repostPriorityOverride: RepostNotificationPriority? = null,
    val syncDirective: SyncDirective = SyncDirective.FOLLOW_DEFAULT,
    val keepUntilManual: Boolean = false,
)
