package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

private class TogglePackageSelection(
    private val app: InstalledAppOption,
    private val draftSelectedPackageNamesState: MutableState<Set<String>>,
) : () -> Unit {
    /**
     * Flips the app's membership in the draft set and writes back a new set.
     */
    override fun invoke() {
        writeDraftSelectedPackageNames(
            draftSelectedPackageNamesState,
            if (readDraftSelectedPackageNames(draftSelectedPackageNamesState).contains(app.packageName)) {
                // Removing a name that is present gives a new, smaller set.
                readDraftSelectedPackageNames(draftSelectedPackageNamesState) - app.packageName
            } else {
                readDraftSelectedPackageNames(draftSelectedPackageNamesState) + app.packageName
            },
        )
    }
}
