/*
 * Tap callback that ignores the tap offset and requests the action menu only when the menu is
 * enabled.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.ui.geometry.Offset

internal class AppIconTapHandler(
    private val isActionMenuEnabled: Boolean,
    private val onActionMenuRequested: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (isActionMenuEnabled) {
            onActionMenuRequested()
        }
    }
}
