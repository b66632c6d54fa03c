/*
 * Writes each new search text into the shared query state, replacing the old value; an empty
 * string is stored as is.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

private class SavedFilterPickerQueryChanged(
    private val query: MutableState<String>,
) {
    operator fun invoke(text: String) {
        query.value = text
    }
}
