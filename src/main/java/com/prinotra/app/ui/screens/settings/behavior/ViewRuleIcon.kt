/*
 * Supplies composable icon content for the view-rule action: the filled Visibility vector, tinted
 * with ActionIconTint.navigate.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.ActionIconTint

internal class ViewRuleIcon(
    private val resolveText: (String, String) -> String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The accessibility description is whatever resolveText returns for the view-rule key and
        // its English text.
        Icon(
            imageVector = Icons.Filled.Visibility,
            contentDescription = resolveText("app.behavior.action.view_rule", "View rule"),
            tint = ActionIconTint.navigate
        )
    }
}
