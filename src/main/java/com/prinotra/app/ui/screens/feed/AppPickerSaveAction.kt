/*
 * Save callback that reads the draft set only when invoked, so onSaveSelection receives the latest
 * selection.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

class AppPickerSaveAction(
    private val onSaveSelection: (Set<String>) -> Unit,
    private val draftSelectedPackageNames: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        onSaveSelection(draftSelectedPackageNames.value)
    }
}
