/*
 * Renders one feed entry as a full-width card with a header row and a body preview underneath. The
 * caller's modifier, click handler and colour go to AppCard. The header row puts a one-line title
 * beside a timestamp, and the preview below it is capped at two lines.
 */
package com.prinotra.app.ui.components.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Callers can style each text through the three text modifiers. The card appends its own weight
 * and padding after them, so those always apply.
 */
@Composable
fun BaseFeedItemCard(
    title: String,
    timestamp: String,
    bodyPreview: String,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    onClick: (() -> Unit)? = null,
    titleModifier: Modifier = Modifier,
    timestampModifier: Modifier = Modifier,
    bodyModifier: Modifier = Modifier,
) {
    // fillMaxWidth is chained after the caller's modifier, so the card fills whatever width those
    // modifiers leave.
    val cardActionModifier = modifier.fillMaxWidth()
    AppCard(
        modifier = cardActionModifier,
        onClick = onClick,
        containerColor = containerColor,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the title only the width left after the unweighted timestamp is
                // measured, so a long title is ellipsized instead of pushing the timestamp out.
                Text(
                    text = title,
                    modifier = titleModifier.weight(1f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // The 8dp start padding keeps a gap between the timestamp and the truncated title.
                Text(
                    text = timestamp,
                    modifier = timestampModifier.padding(start = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The 8dp top padding separates the body preview from the header row.
            Text(
                text = bodyPreview,
                modifier = bodyModifier.padding(top = 8.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
