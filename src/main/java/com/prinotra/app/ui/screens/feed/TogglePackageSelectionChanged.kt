package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

private class TogglePackageSelectionChanged(
    private val app: InstalledAppOption,
    private val draftSelectedPackageNamesState: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    /**
     * The new set depends only on whether the draft already holds the package name.
     */
    override fun invoke(checked: Boolean) {
        writeDraftSelectedPackageNames(
            draftSelectedPackageNamesState,
            if (readDraftSelectedPackageNames(draftSelectedPackageNamesState).contains(app.packageName)) {
                // Present names are removed and absent names are added, so each call flips
                // membership.
                readDraftSelectedPackageNames(draftSelectedPackageNamesState) - app.packageName
            } else {
                readDraftSelectedPackageNames(draftSelectedPackageNamesState) + app.packageName
            },
        )
    }
}
