/*
 * Pairs a specific behavior rule with the action it supplies.
 */
package com.prinotra.app.data.notifications.rules

data class MatchedSpecificBehavior(
    val rule: SpecificBehaviorRule,
    val action: SpecificBehaviorAction,
)
