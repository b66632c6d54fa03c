/*
 * Shows a clear icon only while the query has text; tapping it empties the shared query through
 * clearQuery, which removes the button again.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun queryClearButton(
    queryState: MutableState<String>,
    resolveText: (String, String) -> String,
) {
    if (queryState.value.isNotEmpty()) {
        IconButton(
            onClick = { clearQuery(queryState) },
        ) {
            // resolveText receives the key "app.common.clear" and the string "Clear"; its result
            // becomes the icon's accessibility description.
            Icon(
                imageVector = Icons.Filled.Clear,
                contentDescription = resolveText(
                    "app.common.clear",
                    "Clear",
                ),
            )
        }
    }
}
