/*
 * Adds or removes one missing preset's behaviorId in the shared selection set as its selection is
 * toggled.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import com.prinotra.app.data.notifications.presets.DefaultPresetRestoreItem

internal class RestoreMissingItemToggle(
    private val item: DefaultPresetRestoreItem,
    private val selectedMissingIds: MutableState<Set<String>>
) : (Boolean) -> Unit {
    override fun invoke(isSelected: Boolean) {
        // Set plus and minus build a new set, so adding a present id or removing an absent one
        // leaves the contents unchanged.
        selectedMissingIds.value = if (isSelected) {
            selectedMissingIds.value + item.preset.behaviorId
        } else {
            selectedMissingIds.value - item.preset.behaviorId
        }
    }
}
