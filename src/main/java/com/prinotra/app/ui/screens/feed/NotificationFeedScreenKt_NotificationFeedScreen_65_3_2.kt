/*
 * Provides button row content that shows the cancel text, which the supplied resolver returns for
 * a text key and a default string.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class NotificationFeedScreenKt_NotificationFeedScreen_65_3_2(private val resolveText: (String, String) -> String) {
    // Label of the cancel button.
    val content: @Composable RowScope.() -> Unit = {
        Text(resolveText("app.common.cancel", "Cancel"))
    }
}
