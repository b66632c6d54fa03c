/*
 * Renders a row's discard label through AppText, using resolveText with key app.common.discard and
 * default text Discard; the RowScope parameter goes unused.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

internal class DiscardButtonLabel(private val resolveText: @Composable (String, String) -> String) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        AppText(resolveText("app.common.discard", "Discard"))
    }
}
