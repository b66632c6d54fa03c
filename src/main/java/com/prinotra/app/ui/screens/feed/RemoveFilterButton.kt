/*
 * Draws a compact 28 dp button, with no vertical padding, that removes the AND title clause at its
 * index through RemoveFilterAtIndex.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RemoveFilterButton(
    private val params: NotificationFeedContentParams,
    private val index: Int
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The index is fixed when this object is built, so once clauses shift, only a new instance
        // targets the right clause.
        TextButton(
            onClick = RemoveFilterAtIndex(params = params, index = index),
            modifier = Modifier.height(28.dp),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        ) { }
    }
}
