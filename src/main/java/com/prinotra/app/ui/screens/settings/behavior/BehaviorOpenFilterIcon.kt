/*
 * Returns a composable lambda that draws the filter-list icon in the navigate tint; its
 * accessibility label comes from resolveText, which takes a text key and an English fallback.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.prinotra.app.ui.components.controls.ActionIconTint

internal fun behaviorOpenFilterIcon(
    resolveText: (String, String) -> String
): @Composable () -> Unit = {
    Icon(
        Icons.Filled.FilterList,
        contentDescription = resolveText("app.behavior.action.open_filter_in_feed", "Open filter in feed"),
        tint = ActionIconTint.navigate
    )
}
