/*
 * A callback that toggles one app's package name in the draft selection set held in shared state.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

internal class TogglePackageSelectionChanged(
    private val app: InstalledAppOption,
    private val draftSelectedPackageNamesState: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // The result depends only on whether the name is already in the set; for example, {a, b}
        // with app b yields {a}, and {a} with app b yields {a, b}.
        draftSelectedPackageNamesState.value = if (draftSelectedPackageNamesState.value.contains(app.packageName)) {
                draftSelectedPackageNamesState.value - app.packageName
            } else {
                draftSelectedPackageNamesState.value + app.packageName
            }
    }
}
