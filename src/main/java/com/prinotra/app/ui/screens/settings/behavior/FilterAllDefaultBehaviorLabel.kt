/*
 * Draws the filter-by-default-behaviors control as FilterByDefaultBehaviorIcon. Its accessibility
 * description is the text resolveText returns for a lookup key and an English fallback.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.Composable

import com.prinotra.app.ui.components.controls.FilterByDefaultBehaviorIcon

internal class FilterAllDefaultBehaviorLabel(
    private val resolveText: (String, String) -> String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val filterByAllDefaultBehaviorsLabel = resolveText(
            "app.behavior.action.filter_feed_all_default",
            "Filter feed by default-applied behaviors"
        )
        // The label appears only as the content description, not as visible text.
        FilterByDefaultBehaviorIcon(contentDescription = filterByAllDefaultBehaviorsLabel)
    }
}
