package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

// Toggles membership of the value; the reported checked state is not consulted.
internal fun onDraftCheckedChange(
    value: String,
    draftSelectedValuesState: MutableState<Set<String>>,
    checked: Boolean,
) {
    // Toggling keeps draft state consistent even if `checked` disagrees with it.
    toggleDraftSelectedValue(
        value = value,
        draftSelectedValuesState = draftSelectedValuesState,
    )
}
