/*
 * Lists the available match modes as tappable rows and highlights the active one. Each row's tap
 * goes to a ModeSelectClick, which passes the mode to onSelectMode and then sets showPicker to
 * false. The caller owns showPicker, so the picker closes itself by writing to that shared state.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.prinotra.app.data.notifications.rules.TextMatchMode
import com.prinotra.app.ui.components.controls.AppText
import com.prinotra.app.ui.localization.resolveTextMatchModeLabel

@Composable
private fun ModePicker(
    availableModes: List<TextMatchMode>,
    activeMode: TextMatchMode,
    onSelectMode: (TextMatchMode) -> Unit,
    showPicker: MutableState<Boolean>,
    resolveText: (String, String) -> String
) {
    Column(
        modifier = Modifier
            .widthIn(min = 180.dp, max = 280.dp)
            .padding(vertical = 4.dp)
    ) {
        // Rows follow the order of availableModes. An empty list leaves only the padded column,
        // still held between 180 and 280 dp wide.
        for (mode in availableModes) {
            val selected = mode == activeMode
            // The handler is keyed on onSelectMode and mode, so recompositions reuse the same
            // object until one of those changes.
            val onClick = remember(onSelectMode, mode) {
                ModeSelectClick(onSelectMode, mode, showPicker)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText(
                    resolveTextMatchModeLabel(mode, resolveText),
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (selected) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}
