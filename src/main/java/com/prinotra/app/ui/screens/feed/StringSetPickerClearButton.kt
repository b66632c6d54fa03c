/*
 * Provides trailing content for the search field that empties the shared query state. It reads
 * query.value during composition, so it appears and disappears as the text changes.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.prinotra.app.ui.components.controls.ActionIconTint

private class StringSetPickerClearButton(
    private val query: MutableState<String>,
    private val resolveText: (String, String) -> String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // When the query is empty nothing is emitted, so the slot stays blank.
        if (query.value.isNotEmpty()) {
            IconButton(onClick = { query.value = "" }) {
                Icon(
                    imageVector = Icons.Filled.Clear,
                    contentDescription = resolveText("app.common.clear", "Clear"),
                    tint = ActionIconTint.local,
                )
            }
        }
    }
}
