/*
 * Draws the filter shade toggle icon, whose expanded look follows the filterExpanded state, so a
 * change to that state redraws it.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import com.prinotra.app.ui.components.controls.ActionIconTint
import com.prinotra.app.ui.components.controls.FilterShadeToggleIcon

internal class FilterShadeIcon(
    private val filterExpanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The tint is read from ActionIconTint.local, and the box, filter and badge sizes are
        // fixed here rather than passed in.
        FilterShadeToggleIcon(
            expanded = filterExpanded.value,
            contentDescription = null,
            tint = ActionIconTint.local,
            boxSize = 18.dp,
            filterSize = 14.dp,
            badgeSize = 10.dp
        )
    }
}
