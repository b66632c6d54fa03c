/*
 * Toggles the app's package name in the draft selection from a Boolean callback, flipping its
 * membership in the set.
 */
package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.ui.screens.feed.InstalledAppOption
import androidx.compose.runtime.MutableState
import kotlin.collections.minus
import kotlin.collections.plus

internal class ToggleAppSelectionChecked(
    private val app: InstalledAppOption,
    private val draftSelectedPackageNames: MutableState<Set<String>>
) : (Boolean) -> Unit {
    // The checked value is ignored; the current selection decides the toggle
    override fun invoke(checked: Boolean) {
        val state = draftSelectedPackageNames
        // Membership alone decides the result. So a callback reporting true for a package already
        // in the set still removes it: {a} with app a gives {}.
        state.value =
            if (app.packageName in state.value) {
                draftSelectedPackageNames.value - app.packageName
            } else {
                draftSelectedPackageNames.value + app.packageName
            }
    }
}
