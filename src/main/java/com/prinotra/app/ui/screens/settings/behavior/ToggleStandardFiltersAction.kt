/*
 * Flips the standard-filters section open or closed as a no-argument callback, sharing three
 * expanded-state holders with the rest of the screen.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

@Suppress("BackingPropertyNaming")
internal class ToggleStandardFiltersAction(
    private val isStandardFiltersExpandedState: MutableState<Boolean>,
    private val isExtendedFiltersExpandedState: MutableState<Boolean>,
    private val isBehaviorExpandedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The old value is read before writing so the collapse decision uses the state from before
        // the toggle. Collapsing leaves the other sections unchanged.
        val wasExpanded = isStandardFiltersExpandedState.value
        isStandardFiltersExpandedState.value = !wasExpanded

        // Expanding the standard filters collapses the other sections.
        if (!wasExpanded) {
            isExtendedFiltersExpandedState.value = false
            isBehaviorExpandedState.value = false
        }
    }
}
