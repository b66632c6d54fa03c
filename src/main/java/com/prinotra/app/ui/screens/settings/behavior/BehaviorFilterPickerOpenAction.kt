/*
 * Returns a click handler that opens the filter picker, and does nothing when the screen is
 * read-only.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal fun behaviorFilterPickerOpenAction(
    isFilterPickerOpen: MutableState<Boolean>,
    readOnly: Boolean
): () -> Unit = {
    if (!readOnly) {
        isFilterPickerOpen.value = true
    }
}
