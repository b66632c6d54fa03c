/*
 * A callback that adds one app's package name to the draft selection set in shared state, or
 * removes it if present.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

internal class TogglePackageSelection(
    private val app: InstalledAppOption,
    private val draftSelectedPackageNamesState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned instead of mutating the old one, so the state sees the change and
        // recomposes readers; for example, {a} with app a gives {}.
        draftSelectedPackageNamesState.value = if (draftSelectedPackageNamesState.value.contains(app.packageName)) {
                draftSelectedPackageNamesState.value - app.packageName
            } else {
                draftSelectedPackageNamesState.value + app.packageName
            }
    }
}
