/*
 * Flips one value's membership in the draft selection, storing a new set each time.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal fun toggleDraftSelectedValue(
    value: String,
    draftSelectedValuesState: MutableState<Set<String>>,
) {
    // For example, with {a, b}, toggling b gives {a} and toggling c gives {a, b, c}.
    draftSelectedValuesState.value = if (value in draftSelectedValuesState.value) {
        draftSelectedValuesState.value - value
    } else {
        draftSelectedValuesState.value + value
    }
}
