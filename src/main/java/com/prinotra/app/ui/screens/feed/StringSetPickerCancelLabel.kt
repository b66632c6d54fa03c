/*
 * Supplies the content of a row-scoped button slot, showing the text that resolveText returns for
 * the cancel key and its default.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

private class StringSetPickerCancelLabel(
    private val resolveText: (String, String) -> String,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        AppText(resolveText("app.common.cancel", "Cancel"))
    }
}
