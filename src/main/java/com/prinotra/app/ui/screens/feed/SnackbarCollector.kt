/*
 * Shows each emitted string as a snackbar. Because showSnackbar suspends until the snackbar is
 * dismissed, each emit waits, and messages appear one after another.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarCollector(
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<String> {

    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
