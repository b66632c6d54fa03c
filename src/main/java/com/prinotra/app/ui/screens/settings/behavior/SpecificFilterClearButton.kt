/*
 * Shows a clear button for the filter text only while the query is non-empty; tapping it runs
 * BehaviorClearQueryAction on the same state.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun SpecificFilterClearButton(
    specificFilterQuery: MutableState<String>,
    resolveText: (key: String, fallback: String) -> String,
) {
    if (specificFilterQuery.value.isNotEmpty()) {
        // Keyed on the state holder, so recompositions reuse one action instance.
        val clearQuery = remember(specificFilterQuery) {
            BehaviorClearQueryAction(specificFilterQuery)
        }
        IconButton(onClick = clearQuery) {
            SpecificFilterClearIcon(resolveText)
        }
    }
}
