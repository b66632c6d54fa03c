/*
 * Adds the app's package name to the draft selection set if it is absent, or removes it if it is
 * present.
 */
package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.ui.screens.feed.InstalledAppOption
import androidx.compose.runtime.MutableState
import kotlin.collections.minus
import kotlin.collections.plus

internal class ToggleAppSelection(
    private val app: InstalledAppOption,
    private val draftSelectedPackageNames: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        val state = draftSelectedPackageNames
        // plus and minus build a new set, so the state receives a new value that observers can
        // see. For example, {a, b} toggled with b gives {a}.
        state.value =
            if (app.packageName in state.value) {
                draftSelectedPackageNames.value - app.packageName
            } else {
                draftSelectedPackageNames.value + app.packageName
            }
    }
}
