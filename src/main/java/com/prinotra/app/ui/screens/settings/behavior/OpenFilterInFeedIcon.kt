/*
 * Draws the filled Material FilterList icon as a composable that is called like a function, using
 * the navigate tint.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.prinotra.app.ui.components.controls.ActionIconTint

internal class OpenFilterInFeedIcon(
    private val resolveText: (String, String) -> String,
) {
    @Composable
    operator fun invoke() {
        // Uses the stock Material icon directly, with its own text key and default phrase for the
        // accessibility description.
        Icon(
            Icons.Filled.FilterList,
            contentDescription = resolveText("app.behavior.action.open_filter_in_feed", "Open filter in feed"),
            tint = ActionIconTint.navigate,
        )
    }
}
