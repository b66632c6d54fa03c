/*
 * Callback for the search field that writes each new text straight into query.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

private class StringSetPickerQueryChange(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) { query.value = value }
}
