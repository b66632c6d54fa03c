/*
 * Supplies composable icon content for the remove-rule action: the filled Delete vector, tinted
 * with ActionIconTint.destructive.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinotra.app.ui.components.controls.ActionIconTint

internal class RemoveRuleIcon(
    private val resolveText: (String, String) -> String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The description comes from resolveText with a key and English text. Unlike the edit and
        // view icons, this one sets its size explicitly to 24.dp.
        Icon(
            imageVector = Icons.Filled.Delete,
            contentDescription = resolveText("app.behavior.action.remove_rule", "Remove rule"),
            modifier = Modifier.size(24.dp),
            tint = ActionIconTint.destructive
        )
    }
}
