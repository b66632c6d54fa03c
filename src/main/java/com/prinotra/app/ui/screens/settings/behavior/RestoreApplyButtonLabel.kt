/*
 * Renders the apply button's text by passing a text key and its default wording to the supplied
 * resolver.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

@Composable
internal fun RowScope.RestoreApplyButtonLabel(resolveText: (String, String) -> String) {
    AppText(resolveText("app.filter.action.apply", "Apply filter"))
}
