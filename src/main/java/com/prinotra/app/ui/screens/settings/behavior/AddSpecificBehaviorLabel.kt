/*
 * Draws the add-specific-behavior control as a plus icon. Its accessibility description is the
 * text that resolveText returns for a lookup key and an English fallback.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class AddSpecificBehaviorLabel(
    private val resolveText: (String, String) -> String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The resolved text serves only as the icon's content description and is never shown as
        // visible text.
        val addSpecificBehaviorLabel = resolveText(
            "app.behavior.action.add_specific",
            "Add specific behavior"
        )
        Icon(
            imageVector = Icons.Filled.Add,
            contentDescription = addSpecificBehaviorLabel
        )
    }
}
