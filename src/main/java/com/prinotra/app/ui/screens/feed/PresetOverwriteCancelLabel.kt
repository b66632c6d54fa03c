/*
 * A composable label that renders the cancel text through resolveText, using a lookup key and a
 * default wording.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class PresetOverwriteCancelLabel(
    private val resolveText: (String, String) -> String,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        androidx.compose.material3.Text(resolveText("app.common.cancel", "Cancel"))
    }
}
