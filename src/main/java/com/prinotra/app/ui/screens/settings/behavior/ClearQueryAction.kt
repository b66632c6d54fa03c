/*
 * Empties the shared search query by setting it to the empty string.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal class ClearQueryAction(
    private val query: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        query.value = ""
    }
}
