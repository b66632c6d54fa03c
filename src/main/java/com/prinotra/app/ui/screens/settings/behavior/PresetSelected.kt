/*
 * Binds one preset to an id callback as a click handler that passes the preset's id each time it
 * is invoked.
 */
package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations

internal class PresetSelected(
    private val onSelect: (Long) -> Unit,
    private val preset: FeedFilterWithRelations,
) : () -> Unit {
    /** Select this saved preset. */
    override fun invoke() {
        onSelect(preset.id)
    }
}
