/*
 * Empties the shared search query, which also hides the clear button.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal fun clearQuery(queryState: MutableState<String>) {
    queryState.value = ""
}
