/*
 * Draws the filter-by-all-specific-behaviors control as FilterByBehaviorIcon. Its content
 * description comes from resolveText with a lookup key and an English fallback.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.Composable

import com.prinotra.app.ui.components.controls.FilterByBehaviorIcon

internal class FilterAllSpecificBehaviorLabel(
    private val resolveText: (String, String) -> String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val filterByAllSpecificRulesLabel = resolveText(
            "app.behavior.action.filter_feed_all_specific",
            "Filter feed by all specific behaviors"
        )
        FilterByBehaviorIcon(contentDescription = filterByAllSpecificRulesLabel)
    }
}
