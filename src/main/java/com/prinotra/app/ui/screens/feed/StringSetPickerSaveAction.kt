/*
 * Save callback that hands the current draft selection to onSaveSelection, reading the state only
 * when invoked.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

private class StringSetPickerSaveAction(
    private val onSaveSelection: (Set<String>) -> Unit,
    private val draftSelectedValues: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        onSaveSelection(draftSelectedValues.value)
    }
}
