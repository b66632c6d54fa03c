/*
 * Draws the compact button that adds an AND text clause: a click runs AddTextFilterRow, which
 * prepends an empty CONTAINS clause, and the label comes from AndLabel run inside the button's
 * RowScope.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AddTextFilterButton(
    private val canAddTextAndBlock: Boolean,
    private val params: NotificationFeedContentParams,
    private val resolveText: (String, String) -> String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Disabled while canAddTextAndBlock is false; the 28 dp height with no vertical padding
        // keeps the button small.
        TextButton(
            onClick = AddTextFilterRow(params = params),
            modifier = Modifier.height(28.dp),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
            enabled = canAddTextAndBlock,
            content = { AndLabel(resolveText = resolveText)(this) }
        )
    }
}
