/*
 * Draws the behavior filter icon as a composable that is called like a function, using the
 * navigate tint.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.Composable

import com.prinotra.app.ui.components.controls.ActionIconTint
import com.prinotra.app.ui.components.controls.FilterByBehaviorIcon

internal class FilterFeedIcon(
    private val resolveText: (String, String) -> String,
) {
    @Composable
    operator fun invoke() {
        FilterByBehaviorIcon(
            contentDescription = resolveText("app.behavior.action.filter_feed", "Filter feed by this behavior"),
            tint = ActionIconTint.navigate,
        )
    }
}
