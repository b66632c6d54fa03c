/*
 * Label slot for the search field that renders the searchLabel string fixed at construction.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

private class StringSetPickerSearchLabel(
    private val searchLabel: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        AppText(searchLabel)
    }
}
