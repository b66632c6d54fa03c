/*
 * Sets the match mode of one AND title clause by storing the enum name in the modes list; when the
 * mode is IS_BLANK, that clause's value is also emptied.
 */
package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.rules.TextMatchMode

internal class SetModeAtIndex(
    private val params: NotificationFeedContentParams,
    private val index: Int
) : (TextMatchMode) -> Unit {
    override fun invoke(requestedMode: TextMatchMode) {
        // AND title clauses store EXACT as CONTAINS
        val safeMode = if (requestedMode == TextMatchMode.EXACT) {
            TextMatchMode.CONTAINS
        } else {
            requestedMode
        }
        val updatedModes = params.titleAndFilterModes.toMutableList().apply {
            this[index] = safeMode.name
        }
        params.onTitleAndFilterModesChange(updatedModes)
        // Modes are reported before values, and any mode other than IS_BLANK keeps the typed text.
        if (safeMode == TextMatchMode.IS_BLANK) {
            val updatedValues = params.titleAndFilterValues.toMutableList().apply {
                this[index] = ""
            }
            params.onTitleAndFilterValuesChange(updatedValues)
        }
    }
}
