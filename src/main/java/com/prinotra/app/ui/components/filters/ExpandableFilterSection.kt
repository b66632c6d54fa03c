/*
 * Draws a collapsible filter group whose expanded state is kept by the caller. Tapping the header
 * calls onToggle, and the caller passes the new expanded value back in. The header holds the title
 * and optional summary, then primaryAction, the optional clear button and the expand icon, in that
 * order. The body slides in and out with AnimatedVisibility.
 */
package com.prinotra.app.ui.components.filters

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinotra.app.ui.components.controls.AppText

/**
 * Header with title and summary that toggles a collapsible body; trailingAction (a reset) shows a
 * clear button, primaryAction extra controls in the header while expanded.
 */
@Composable
fun ExpandableFilterSection(
    title: String,
    summary: String?,
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    trailingAction: (() -> Unit)? = null,
    primaryAction: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text all the width the actions and icon leave, which keeps them
            // at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                AppText(title, style = MaterialTheme.typography.titleSmall)
                if (!summary.isNullOrBlank()) {
                    AppText(summary, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The code calls this whatever expanded is.
            primaryAction?.invoke()
            if (trailingAction != null) {
                // The IconButton takes its own tap, so pressing clear runs trailingAction without
                // also toggling the section.
                IconButton(onClick = trailingAction) { Icon(Icons.Filled.Clear, contentDescription = "Clear") }
            }
            // contentDescription is null because the whole header row carries the toggle click.
            Icon(if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, contentDescription = null)
        }
        // When collapsed, the body leaves the composition once the exit animation ends.
        AnimatedVisibility(visible = expanded) {
            Column { content() }
        }
    }
}
