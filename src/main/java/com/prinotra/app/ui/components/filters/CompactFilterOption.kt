/*
 * Small building blocks for filter panels. CompactFilterOptionRow puts a muted label above a
 * horizontal group, and CompactFilterOption is a Material3 FilterChip meant to go in that group's
 * content. The chips hold no state: the caller keeps selected and changes it in onClick.
 */
package com.prinotra.app.ui.components.filters

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.prinotra.app.ui.components.controls.AppText

/** A titled row of compact toggle options. */
@Composable
fun CompactFilterOptionRow(
    title: String,
    content: @Composable RowScope.() -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        AppText(title, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Chips are spaced 4dp apart, and the row neither scrolls nor wraps.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}

/** One toggle option; selected options are highlighted. */
@Composable
fun CompactFilterOption(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The label is limited to one line with an ellipsis, so a long label is shortened instead of
    // making the chip taller.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { AppText(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        modifier = modifier,
    )
}
