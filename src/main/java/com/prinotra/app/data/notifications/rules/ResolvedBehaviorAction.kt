/*
 * Holds the final behavior for a notification: its handling, an optional repost priority, a sync
 * directive, a flag to keep it until manual dismissal, and the source of the decision.
 */
package com.prinotra.app.data.notifications.rules

import com.prinotra.app.preferences.RepostNotificationPriority

/**
 * The specific rule's id and name default to null.
 */
data class ResolvedBehaviorAction(
    val handling: SpecificNotificationHandling,
    val repostPriority: RepostNotificationPriority?,
    val syncDirective: SyncDirective,
    val keepUntilManual: Boolean,
    val source: AppliedBehaviorSource,
    val specificRuleId: String? = null,
    val specificRuleName: String? = null,
)
