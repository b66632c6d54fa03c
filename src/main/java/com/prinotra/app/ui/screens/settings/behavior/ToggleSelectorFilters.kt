package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ToggleSelectorFilters(private val expanded: MutableState<Boolean>) : () -> Unit {
    /** Expand or collapse the selector filter panel. */
    override fun invoke() {
        // This reads the current value and then writes its negation, so each invocation flips the
        // panel between expanded and collapsed.
        setSelectorFiltersExpanded(expanded, !selectorFiltersExpanded(expanded))
    }
}
