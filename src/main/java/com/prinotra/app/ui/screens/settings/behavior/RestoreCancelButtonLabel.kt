/*
 * Renders the cancel button's text by passing a shared key and its default wording to the supplied
 * resolver.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

@Composable
internal fun RowScope.RestoreCancelButtonLabel(resolveText: (String, String) -> String) {
    AppText(resolveText("app.common.cancel", "Cancel"))
}
