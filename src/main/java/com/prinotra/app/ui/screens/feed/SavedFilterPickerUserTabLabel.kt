/*
 * Composable label for the user tab that shows the text resolveText returns for the user tab key,
 * with "User" as the second argument.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

private class SavedFilterPickerUserTabLabel(
    private val resolveText: (String, String) -> String,
) {
    @Composable
    operator fun invoke() {
        AppText(resolveText("app.filter.tab.user", "User"))
    }
}
