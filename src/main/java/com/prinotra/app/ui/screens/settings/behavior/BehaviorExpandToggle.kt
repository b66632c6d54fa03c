/*
 * Click handler that flips the behavior section open or closed. The prior value, taken from
 * specificBehaviorEditorDialogLambda277 before any write, decides both the new value and whether
 * the two filter sections are also set to false.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class BehaviorExpandToggle(private val isBehaviorExpanded: MutableState<Boolean>, private val isStandardFiltersExpanded: MutableState<Boolean>, private val isExtendedFiltersExpanded: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Taken once and reused, so the collapse check below sees the value from before the
        // toggle.
        val currentExpanded = specificBehaviorEditorDialogLambda277(isBehaviorExpanded)
        specificBehaviorEditorDialogLambda278(isBehaviorExpanded, !currentExpanded)
        // Expanding the behavior section collapses both filter sections
        if (!currentExpanded) {
            specificBehaviorEditorDialogLambda274(isStandardFiltersExpanded, false)
            specificBehaviorEditorDialogLambda276(isExtendedFiltersExpanded, false)
        }
    }
}
