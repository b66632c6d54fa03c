/*
 * Returns a click handler for a filter preset: in an editable screen with unsaved changes it only
 * records the preset name, otherwise it opens that filter at once.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

import com.prinotra.app.data.notifications.storage.FeedFilterWithRelations

internal fun behaviorFilterOpenAction(
    filterOpenConfirmationPresetName: MutableState<String?>,
    preset: FeedFilterWithRelations,
    readOnly: Boolean,
    hasUnsavedChanges: Boolean,
    onOpenFilter: (String) -> Unit
): () -> Unit = {
    if (!readOnly && hasUnsavedChanges) {
        // Setting the name, rather than opening, keeps the preset pending for a confirmation step.
        filterOpenConfirmationPresetName.value = preset.name
    } else {
        onOpenFilter(preset.name)
    }
}
