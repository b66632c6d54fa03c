/*
 * Three plain constants with no fields or methods attached.
 */
package com.prinotra.app.data.notifications.rules

enum class BehaviorNameValidationIssue {
    TOO_LONG,
    DUPLICATE,
    CONFLICTS_WITH_SYSTEM,
}
