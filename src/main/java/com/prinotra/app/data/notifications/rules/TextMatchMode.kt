/*
 * Names five text match modes as a bare enum with no comparison logic.
 */
package com.prinotra.app.data.notifications.rules

enum class TextMatchMode {
    EXACT,
    STARTS_WITH,
    CONTAINS,
    NOT_CONTAINS,
    IS_BLANK
}
