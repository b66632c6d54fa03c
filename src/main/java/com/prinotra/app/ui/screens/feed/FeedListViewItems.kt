/*
 * Builds the feed's lazy list content, one row for each displayed item. Each row reads its
 * expanded flag and cached app icon from shared snapshot maps, so changes to those maps reach the
 * row. Every row callback is wrapped so it is bound to that row's own item. The scroll flag turns
 * off the card hold menu, highlighted ids mark new rows, and active notification keys turn on
 * per-row actions.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import com.prinotra.app.data.notifications.storage.NotificationDao

internal class FeedListViewItems(
    private val displayedFeedItems: List<NotificationFeedItemUiModel>,
    private val expandedById: SnapshotStateMap<Long, Boolean>,
    private val appIconBitmapCache: SnapshotStateMap<Long, ImageBitmap?>,
    private val resolveText: (String, String) -> String,
    private val highlightedIds: Set<Long>,
    private val activeActionKeys: Set<String>,
    private val isScrollInProgress: Boolean,
    private val notificationDao: NotificationDao,
    private val onManualResend: (NotificationFeedItemUiModel) -> Unit,
    private val onCreateFilter: (NotificationFeedItemUiModel) -> Unit,
    private val onCreateMaximalFilter: (NotificationFeedItemUiModel) -> Unit,
    private val onToggleSave: (NotificationFeedItemUiModel) -> Unit,
    private val onActionTap: (String, String) -> Unit,
    private val onOpenDetail: (NotificationFeedItemUiModel) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val items = displayedFeedItems
        // Keys and content types are built by helper objects over this same items list, so they
        // stay in line with the indexes used here.
        lazyColumn.items(count = items.size, key = FeedListViewIndexedKey(FeedListViewItemKey, items), contentType = FeedListViewIndexedContentType(items)) { index: Int ->
            val item = items[index]
            // An item with no entry in expandedById counts as collapsed.
            val expanded = expandedById[item.id] ?: false
            // The value is null both when there is no entry and when the stored value itself is
            // null.
            val iconBitmap = appIconBitmapCache[item.id]
            rememberAppIconBitmap(
                item = item,
                appIconBitmapCache = appIconBitmapCache
            )

            NotificationFeedRow(
                item = item,
                index = index,
                resolveText = resolveText,
                iconBitmap = iconBitmap,
                enableCardHoldMenu = !isScrollInProgress,
                loadBigPictureBytes = FeedListViewBigPictureLoader(notificationDao)::invoke,
                isNew = highlightedIds.contains(item.id),
                isExpanded = expanded,
                onToggleExpanded = ({ ->
                    expandedById[item.id] = !expanded
                    Unit
                }),
                onManualResend = ({ ->
                    onManualResend(item)
                }),
                onCreateFilter = ({ ->
                    onCreateFilter(item)
                }),
                onCreateMaximalFilter = ({ ->
                    onCreateMaximalFilter(item)
                }),
                onToggleSave = ({ ->
                    onToggleSave(item)
                }),
                actionsEnabled = activeActionKeys.contains(item.notificationKey),
                onActionTap = ({ actionKey: String ->
                    onActionTap(item.notificationKey, actionKey)
                }),
                onClick = ({ -> onOpenDetail(item) })
            )
        }
    }
}
