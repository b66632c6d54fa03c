/*
 * Renders a full-width card with a title row and caller-supplied content below it, and can also
 * serve as a collapsible section header. The chevron and the tap target on the title row appear
 * only when both isExpanded and onToggleExpanded are passed. The card holds no state of its own:
 * the caller keeps the expanded flag, flips it in the callback, and decides what content to pass.
 */
package com.prinotra.app.ui.components.cards

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.prinotra.app.ui.components.controls.ActionIconTint

@Composable
fun BaseInfoCard(
    title: String,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    textColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    isExpanded: Boolean? = null,
    onToggleExpanded: (() -> Unit)? = null,
    content: @Composable () -> Unit
) {
    AppCard(modifier = modifier.fillMaxWidth(), containerColor = containerColor) {
        Column(Modifier.padding(16.dp)) {
            Row(
                modifier = if (isExpanded != null && onToggleExpanded != null) {
                    Modifier.fillMaxWidth().clickable { onToggleExpanded() }
                } else {
                    Modifier.fillMaxWidth()
                },
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f gives the title whatever width the chevron and spacer leave, so a long
                // title wraps instead of pushing the icon out.
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = textColor,
                    style = MaterialTheme.typography.bodyLarge
                )
                // This repeats the row's condition so the chevron appears exactly when the row
                // reacts to taps.
                if (isExpanded != null && onToggleExpanded != null) {
                    Spacer(Modifier.width(8.dp))
                    // Chevron keeps its own width and sits at the end of the row
                    Row(
                        modifier = Modifier.wrapContentWidth(Alignment.End),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // When expanded it shows ExpandLess, and the content description names the
                        // action a tap will perform.
                        Icon(
                            imageVector = if (isExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                            contentDescription = if (isExpanded) "Collapse" else "Expand",
                            modifier = Modifier.size(20.dp),
                            tint = ActionIconTint.card
                        )
                    }
                }
            }
            // Content is always drawn here. Hiding it when collapsed is left to the caller.
            content()
        }
    }
}
