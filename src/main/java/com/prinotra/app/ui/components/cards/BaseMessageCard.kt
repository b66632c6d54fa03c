/*
 * Renders a full-width card with a title stacked above a message; colors, text styles and inner
 * padding default to the current Material theme, and callers can override each one.
 */
package com.prinotra.app.ui.components.cards

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 统一消息卡片（标题 + 描述）。
 */
@Composable
fun BaseMessageCard(
    title: String,
    message: String,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    titleStyle: TextStyle = MaterialTheme.typography.titleMedium,
    messageStyle: TextStyle = MaterialTheme.typography.bodySmall,
    messageColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    contentPadding: Dp = 16.dp
) {
    // fillMaxWidth is chained after the caller's modifier, so the card stretches across whatever
    // width the caller's own constraints leave.
    AppCard(
        modifier = modifier.fillMaxWidth(),
        containerColor = containerColor
    ) {
        // Padding goes on the inner column, not the card, so contentPadding (16 dp by default)
        // insets the text while the card background still reaches its edges.
        Column(
            modifier = Modifier.padding(contentPadding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title sets no color, so it takes the color from titleStyle or, if that has none,
            // from the surrounding content color.
            Text(
                text = title,
                style = titleStyle
            )
            // The 4 dp gap above the message is fixed and does not change with contentPadding.
            Text(
                text = message,
                modifier = Modifier.padding(top = 4.dp),
                color = messageColor,
                style = messageStyle
            )
        }
    }
}
