/*
 * Changes the text filter mode; for IS_BLANK the value is emptied first, before the new mode is
 * reported.
 */
package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.rules.TextMatchMode

private class SetTextFilterMode(
    private val params: NotificationFeedContentParams
) : (TextMatchMode) -> Unit {
    override fun invoke(requestedMode: TextMatchMode) {
        if (requestedMode == TextMatchMode.IS_BLANK) {
            params.onTextFilterValueChange("")
        }
        params.onTextFilterModeChange(requestedMode)
    }
}
