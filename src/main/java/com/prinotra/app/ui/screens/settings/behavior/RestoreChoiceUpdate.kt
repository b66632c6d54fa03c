/*
 * Records the restore choice for one preset into the shared edited-choices map, keyed by that
 * preset's behaviorId.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import com.prinotra.app.data.notifications.presets.DefaultPresetRestoreChoice
import com.prinotra.app.data.notifications.presets.DefaultPresetRestoreItem

internal class RestoreChoiceUpdate(
    private val item: DefaultPresetRestoreItem,
    private val editedChoices: MutableState<Map<String, DefaultPresetRestoreChoice>>
) : (DefaultPresetRestoreChoice) -> Unit {
    override fun invoke(choice: DefaultPresetRestoreChoice) {
        // A new map is assigned rather than mutated so Compose observes the change. Any earlier
        // choice for the same id is replaced.
        editedChoices.value = editedChoices.value + (item.preset.behaviorId to choice)
    }
}
