/*
 * Shows the AND label inside a button row: resolveText is called with a key and the "+AND" text,
 * and its result is drawn in the small label style.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import com.prinotra.app.ui.components.controls.AppText

internal class AndLabel(
    private val resolveText: (String, String) -> String
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        AppText(
            text = resolveText("app.filter.logic.and", "+AND"),
            style = MaterialTheme.typography.labelSmall
        )
    }
}
