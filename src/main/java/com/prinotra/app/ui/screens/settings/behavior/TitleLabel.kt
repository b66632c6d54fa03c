/*
 * Draws the title field label, resolving it by key with "Title" as fallback; ClearTitleButton uses
 * the same key in its description.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

@Suppress("BackingPropertyNaming")
internal class TitleLabel(
    private val resolveText: (key: String, fallback: String) -> String,
) {
    @Composable
    operator fun invoke() {
        AppText(resolveText("app.filter.field.title", "Title"))
    }
}
