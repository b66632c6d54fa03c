/*
 * Button content that renders the discard label through AppText and can be passed wherever a
 * Composable RowScope content lambda is expected.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.prinotra.app.ui.components.controls.AppText

internal class DiscardButtonText(
    private val resolveText: (String, String) -> String
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The resolver gets a lookup key and then the default English label, in that order.
        AppText(text = resolveText("app.common.discard", "Discard"))
    }

}
