/*
 * A zero-argument callback that opens or closes the extended-filters section in shared Compose
 * state, and closes the standard-filters and behavior sections whenever extended filters open.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ExtendedFiltersToggle(
    private val isExtendedFiltersExpanded: MutableState<Boolean>,
    private val isStandardFiltersExpanded: MutableState<Boolean>,
    private val isBehaviorExpanded: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        // Reads the current state and writes its negation, so each call flips the section exactly
        // once.
        val nextExpanded = !isExtendedFiltersExpanded.value
        isExtendedFiltersExpanded.value = nextExpanded
        // Expanding the extended filters collapses the other sections
        if (nextExpanded) {
            isStandardFiltersExpanded.value = false
            isBehaviorExpanded.value = false
        }
    }
}
