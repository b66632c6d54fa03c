/*
 * Draws the filter-by-behavior icon with the navigate action tint, and resolves its content
 * description through resolveText from key app.behavior.action.filter_feed with an English
 * default.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.ActionIconTint
import com.prinotra.app.ui.components.controls.FilterByBehaviorIcon

internal class FilterFeedIconContent(private val resolveText: @Composable (String, String) -> String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        FilterByBehaviorIcon(
            contentDescription = resolveText("app.behavior.action.filter_feed", "Filter feed by this behavior"),
            tint = ActionIconTint.navigate,
        )
    }
}
