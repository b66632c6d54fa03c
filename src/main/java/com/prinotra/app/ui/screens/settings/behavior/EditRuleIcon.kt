/*
 * Supplies composable icon content for the edit-rule action: the filled Edit vector, tinted with
 * ActionIconTint.navigate.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.ActionIconTint

internal class EditRuleIcon(
    private val resolveText: (String, String) -> String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The accessibility description is whatever resolveText returns when given this key and
        // its English text.
        Icon(
            imageVector = Icons.Filled.Edit,
            contentDescription = resolveText("app.behavior.action.edit_rule", "Edit rule"),
            tint = ActionIconTint.navigate
        )
    }
}
