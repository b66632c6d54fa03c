/*
 * Draws the clear action's icon from the supplied vector with the given accessibility description,
 * tinting it with ActionIconTint.local instead of Icon's default tint.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

import com.prinotra.app.ui.components.controls.ActionIconTint

class ClearIconContent(
    private val clearIcon: ImageVector,
    private val clearContentDescription: String,
) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = clearIcon,
            contentDescription = clearContentDescription,
            tint = ActionIconTint.local
        )
    }
}
