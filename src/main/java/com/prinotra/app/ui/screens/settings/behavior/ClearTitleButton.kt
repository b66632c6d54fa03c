/*
 * Shows a clear icon for the title filter that empties the shared title state when tapped. The
 * button reads both states during composition, so it appears or disappears as they change.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.prinotra.app.data.notifications.rules.TextMatchMode

@Suppress("BackingPropertyNaming")
internal class ClearTitleButton(
    private val titleValueState: MutableState<String>,
    private val titleModeState: MutableState<TextMatchMode>,
    private val resolveText: (key: String, fallback: String) -> String,
) {
    @Composable
    operator fun invoke() {
        // Both conditions must hold: a title of "abc" under IS_BLANK shows no button.
        if (titleValueState.value.isNotEmpty() && titleModeState.value != TextMatchMode.IS_BLANK) {
            IconButton(onClick = { titleValueState.value = "" }) {
                Icon(
                    imageVector = Icons.Filled.Clear,
                    contentDescription = resolveText("app.common.clear", "Clear") +
                        " " +
                        resolveText("app.filter.field.title", "Title"),
                )
            }
        }
    }
}
