/*
 * Shows a clear button for a search query held in MutableState; clicking it sets the query to an
 * empty string.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class ClearSearchButton(
    private val queryState: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The button is shown only for a non-empty query, so clearing the query removes the button
        // on the next recomposition.
        if (queryState.value.isNotEmpty()) {
            IconButton(
                onClick = { queryState.value = "" },
                content = {
                    Icon(
                        imageVector = Icons.Default.Clear,
                        contentDescription = "X",
                    )
                },
            )
        }
    }
}
