/*
 * Saves the filters under the preset name with surrounding whitespace trimmed, so " Work " becomes
 * "Work".
 */
package com.prinotra.app.ui.screens.feed

internal class SaveFiltersAction(
    private val params: NotificationFeedContentParams
) : () -> Unit {
    override fun invoke() {
        params.onSaveFilters(params.filterPresetName.trim())
    }
}
