/*
 * A composable label that draws the text resolveText returns for the search key and the default
 * "Search".
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

private class SearchFieldLabel(
    private val resolveText: (String, String) -> String,
) {
    @Composable
    operator fun invoke() {
        AppText(resolveText("app.common.search", "Search"))
    }
}
