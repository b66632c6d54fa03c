/*
 * Builds the final restore decisions from the dialog's state and passes them to onApply, one entry
 * per behaviorId. A missing preset gets RESTORE_MISSING if its id is selected and IGNORE
 * otherwise. An edited preset gets the choice recorded by RestoreChoiceUpdate, or IGNORE if none
 * was recorded.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState
import com.prinotra.app.data.notifications.presets.DefaultPresetRestoreChoice
import com.prinotra.app.data.notifications.presets.DefaultPresetRestoreItem

internal class RestoreDefaultPresetsApplyAction(
    private val onApply: (Map<String, DefaultPresetRestoreChoice>) -> Unit,
    private val missingItems: List<DefaultPresetRestoreItem>,
    private val editedItems: List<DefaultPresetRestoreItem>,
    private val selectedMissingIds: MutableState<Set<String>>,
    private val editedChoices: MutableState<Map<String, DefaultPresetRestoreChoice>>
) : () -> Unit {
    override fun invoke() {
        // Both state values are read when the action runs, so the map reflects the user's latest
        // selections.
        onApply(
            buildMap {
                for (item in missingItems) {
                    put(
                        item.preset.behaviorId,
                        if (selectedMissingIds.value.contains(item.preset.behaviorId)) {
                            DefaultPresetRestoreChoice.RESTORE_MISSING
                        } else {
                            DefaultPresetRestoreChoice.IGNORE
                        }
                    )
                }
                // Edited items are put after missing ones, so an id present in both lists ends up
                // with the edited choice.
                for (item in editedItems) {
                    put(
                        item.preset.behaviorId,
                        editedChoices.value[item.preset.behaviorId] ?: DefaultPresetRestoreChoice.IGNORE
                    )
                }
            }
        )
    }
}
