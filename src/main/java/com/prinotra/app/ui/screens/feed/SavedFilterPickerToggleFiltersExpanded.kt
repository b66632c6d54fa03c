/*
 * Flips the selector filters' expanded flag on each call, so two calls in a row restore the
 * starting value.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

private class SavedFilterPickerToggleFiltersExpanded(
    private val isSelectorFiltersExpanded: MutableState<Boolean>,
) {
    operator fun invoke() {
        isSelectorFiltersExpanded.value = !isSelectorFiltersExpanded.value
    }
}
