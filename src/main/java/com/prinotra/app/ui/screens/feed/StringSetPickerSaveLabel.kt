/*
 * Supplies the row-scoped content of the save button, a single AppText whose text comes from
 * resolveText with the save key.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

private class StringSetPickerSaveLabel(
    private val resolveText: (String, String) -> String,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        AppText(resolveText("app.common.save", "Save"))
    }
}
