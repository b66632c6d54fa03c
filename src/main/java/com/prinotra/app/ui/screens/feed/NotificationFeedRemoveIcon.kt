/*
 * Draws the 18 dp clear icon for removing a selected feed filter entry, tinted with the value read
 * from ActionIconTint.local.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.prinotra.app.ui.components.controls.ActionIconTint

/**
 * resolveText turns a text key and a fallback string into the label the icon announces.
 */
internal class NotificationFeedRemoveIcon(
    private val resolveText: (key: String, fallback: String) -> String,
) {
    @Composable
    operator fun invoke() {
        // The content description passes through resolveText, so screen readers get the resolved
        // label rather than the raw key.
        Icon(
            imageVector = Icons.Filled.Clear,
            contentDescription = resolveText("app.filter.a11y.remove_or_block", "Remove selected OR block"),
            modifier = Modifier.size(18.dp),
            tint = ActionIconTint.local,
        )
    }
}
