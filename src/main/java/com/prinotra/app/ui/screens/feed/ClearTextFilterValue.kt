/*
 * Empties the text filter value; the chosen match mode is left unchanged.
 */
package com.prinotra.app.ui.screens.feed

private class ClearTextFilterValue(
    private val params: NotificationFeedContentParams
) : () -> Unit {
    override fun invoke() {
        params.onTextFilterValueChange("")
    }
}
