/*
 * A text-change callback that writes each new value straight into the shared query state.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

private class QueryChangeListener(
    private val queryState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        queryState.value = value
    }
}
