/*
 * Shows an expand-less arrow with a collapse description when the item is expanded, and an
 * expand-more arrow with an expand description otherwise.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.ActionIconTint

@Composable
internal fun ExpandCollapseIcon(
    effectiveExpanded: Boolean,
    resolveText: (String, String) -> String
) {
    Icon(
        imageVector = if (effectiveExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
        contentDescription =
            if (effectiveExpanded) resolveText("app.feed.list.collapse", "Collapse notification")
            else resolveText("app.feed.list.expand", "Expand notification"),
        tint = ActionIconTint.local
    )
}
