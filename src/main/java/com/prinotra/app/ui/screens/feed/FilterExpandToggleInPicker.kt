/*
 * Flips the filter expanded flag; given the same state, it has the same effect as
 * FilterExpandToggle.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

internal class FilterExpandToggleInPicker(
    private val filterExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        filterExpanded.value = !filterExpanded.value
    }
}
