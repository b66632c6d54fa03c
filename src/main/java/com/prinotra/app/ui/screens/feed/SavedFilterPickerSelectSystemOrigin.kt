/*
 * Switches the picker's origin view to SYSTEM, and calling it again leaves that value unchanged.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

private class SavedFilterPickerSelectSystemOrigin(
    private val selectedOriginView: MutableState<SavedObjectOriginView>,
) {
    operator fun invoke() {
        selectedOriginView.value = SavedObjectOriginView.SYSTEM
    }
}
