/*
 * Decodes an item's app icon bytes on the Default dispatcher and writes the bitmap into a shared
 * snapshot map keyed by item id, so reads of that map see the new entry.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun rememberAppIconBitmap(
    item: NotificationFeedItemUiModel,
    appIconBitmapCache: SnapshotStateMap<Long, ImageBitmap?>,
) {
    // The effect restarts when the item id or its icon bytes change, and the restart cancels any
    // decode still running for the old values.
    LaunchedEffect(item.id, item.appIconBytes) {
        val decoded = withContext(Dispatchers.Default) {
            decodeImageOrNull(item.appIconBytes)
        }
        // A failed decode does not replace an icon that is already cached.
        if (decoded != null || appIconBitmapCache[item.id] == null) {
            appIconBitmapCache[item.id] = decoded
        }
    }
}
