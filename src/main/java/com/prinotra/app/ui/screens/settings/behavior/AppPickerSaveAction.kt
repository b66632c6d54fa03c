/*
 * Save action for the app picker that passes the draft set of package names to onSaveSelection.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class AppPickerSaveAction(
    private val onSaveSelection: (Set<String>) -> Unit,
    private val draftSelectedPackageNames: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // The value is read when the action runs, so edits made after construction are included.
        onSaveSelection(draftSelectedPackageNames.value)
    }
}
