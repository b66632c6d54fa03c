/*
 * Wraps a fixed option string as a composable slot that renders it through AppText.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

private class StringSetPickerItemText(
    private val text: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        AppText(
            text = text,
        )
    }
}
