/*
 * Writes each edited search text straight into the shared query state.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

internal fun onQueryChange(
    queryState: MutableState<String>,
    query: String,
) {
    queryState.value = query
}
