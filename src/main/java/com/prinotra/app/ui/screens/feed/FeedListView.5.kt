/*
 * Shows a small popup menu of icon actions for a feed notification, centred at the top of its
 * anchor. The open-details and send buttons appear only when their flags are set. The filter, pin
 * and cancel buttons are always shown, so the row holds three to five buttons. Every button
 * reports back through the caller's callbacks. A flag that turns on after a short delay decides
 * whether outside taps and back presses close the menu.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Drafts
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay

/**
 * Each label comes from resolveText, which is given a key and a default English text. The menu
 * keeps no selection state of its own.
 */
@Composable
private fun NotificationInlineActionMenu(
    showOpenDetailAction: Boolean,
    showSendAction: Boolean,
    isPinned: Boolean = false,
    resolveText: (String, String) -> String,
    onOpenDetail: () -> Unit,
    onSend: () -> Unit,
    onCreateFilter: () -> Unit,
    onCreateMaximalFilter: () -> Unit,
    onToggleSave: () -> Unit = {},
    onCancel: () -> Unit,
) {
    // Starts false and changes only once, to true. It is kept across recompositions.
    var dismissArmed by remember { mutableStateOf(false) }

    // Outside dismissal is only enabled after a short delay.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the timer runs once per appearance of the menu. It is cancelled if the
        // menu leaves composition before 300 ms.
        delay(300)
        dismissArmed = true
    }

    // The dismissArmed check here also drops back presses during the first 300 ms, even though
    // dismissOnBackPress is true. When the flag flips, the properties are rebuilt, which turns on
    // outside-click dismissal.
    Popup(
        onDismissRequest = { if (dismissArmed) onCancel() },
        alignment = Alignment.TopCenter,
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissArmed
        )
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.98f))
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shown only when the caller asks for it; the same holds for the send button.
            if (showOpenDetailAction) {
                NotificationInlineActionButton(
                    icon = Icons.Filled.Drafts,
                    description = resolveText("app.feed.list.action.open_details", "Open notification details"),
                    onClick = onOpenDetail
                )
            }

            if (showSendAction) {
                NotificationInlineActionButton(
                    icon = Icons.AutoMirrored.Filled.Send,
                    description = resolveText("app.feed.list.action.send", "Send"),
                    onClick = onSend
                )
            }

            // A tap calls onCreateFilter and a long press calls onCreateMaximalFilter.
            NotificationInlineActionButton(
                icon = Icons.Filled.FilterList,
                description = resolveText("app.feed.list.action.filter", "Filter"),
                onClick = onCreateFilter,
                onLongClick = onCreateMaximalFilter
            )

            // isPinned sets both the highlight and the Pin/Unpin label. If onToggleSave is left at
            // its default, the button still shows but does nothing.
            NotificationInlineActionButton(
                icon = Icons.Filled.PushPin,
                highlighted = isPinned,
                description = if (isPinned) {
                    resolveText("app.feed.list.action.unpin", "Unpin")
                } else {
                    resolveText("app.feed.list.action.pin", "Pin")
                },
                onClick = onToggleSave
            )

            // Calls onCancel directly, with no wait on dismissArmed.
            NotificationInlineActionButton(
                icon = Icons.Filled.Close,
                description = resolveText("app.common.cancel", "Cancel"),
                onClick = onCancel
            )
        }
    }
}
