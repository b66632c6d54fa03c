/*
 * Names three sync choices as a plain enum with no behavior.
 */
package com.prinotra.app.data.notifications.rules

enum class SyncDirective {
    FOLLOW_DEFAULT,
    SKIP_OUTBOUND,
    FORCE_OUTBOUND_PRIORITY_0
}
