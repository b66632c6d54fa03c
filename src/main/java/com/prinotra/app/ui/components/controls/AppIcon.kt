package com.prinotra.app.ui.components.controls

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The single icon wrapper for the app. Renders a Material icon and defaults its [tint] to
 * the ambient content color ([LocalContentColor]); callers pass an explicit [tint] for
 * the semantic action colors (see [ActionIconTint]).
 */
@Composable
fun AppIcon(imageVector: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) {
    // A null contentDescription makes the icon decorative to accessibility services. Passing
    // Color.Unspecified as tint draws the vector's own colors untinted.
    Icon(imageVector, contentDescription, modifier, tint)
}
