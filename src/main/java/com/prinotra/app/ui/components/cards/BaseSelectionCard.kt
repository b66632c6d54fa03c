/*
 * Draws one option of a single-choice list as a full-width AppCard. The whole card handles the
 * click, and the selection shows twice: in the primaryContainer background and in the radio mark.
 */
package com.prinotra.app.ui.components.cards

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinotra.app.ui.components.controls.AppText

/**
 * A card for one choice out of several: a title, an optional description, and a radio mark that
 * shows [selected].
 */
@Composable
fun BaseSelectionCard(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    description: String? = null,
) {
    AppCard(
        modifier = modifier.fillMaxWidth(),
        containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        onClick = onClick,
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // onClick = null makes the RadioButton display only, so a tap anywhere goes to the
            // card's onClick and there is one click target, not two.
            RadioButton(selected = selected, onClick = null)
            Column(modifier = Modifier.padding(start = 12.dp)) {
                AppText(title, style = MaterialTheme.typography.titleMedium)
                // A null or blank description draws nothing, rather than an empty line.
                if (!description.isNullOrBlank()) {
                    AppText(description, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
