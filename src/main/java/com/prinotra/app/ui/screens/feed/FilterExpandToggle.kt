/*
 * Flips the filter shade between expanded and collapsed on each call, basing the new value on the
 * current one.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

internal class FilterExpandToggle(
    private val filterExpanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        filterExpanded.value = !filterExpanded.value
    }
}
