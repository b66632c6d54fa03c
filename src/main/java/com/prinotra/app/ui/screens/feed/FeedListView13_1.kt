package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import com.prinotra.app.data.notifications.storage.NotificationDao

internal class FeedListView13_1(
    private val displayedFeedItems: MutableState<List<NotificationFeedItemUiModel>>,
    private val expandedById: SnapshotStateMap<Long, Boolean>,
    private val appIconBitmapCache: SnapshotStateMap<Long, ImageBitmap>,
    private val resolveText: (String, String) -> String,
    private val highlightedIds: Set<Long>,
    private val activeActionKeys: Set<String>,
    private val isScrollInProgress: MutableState<Boolean>,
    private val notificationDao: NotificationDao,
    private val onManualResend: (NotificationFeedItemUiModel) -> Unit,
    private val onCreateFilter: (NotificationFeedItemUiModel) -> Unit,
    private val onCreateMaximalFilter: (NotificationFeedItemUiModel) -> Unit,
    private val onToggleSave: (NotificationFeedItemUiModel) -> Unit,
    private val onActionTap: (String, String) -> Unit,
    private val onOpenDetail: (NotificationFeedItemUiModel) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(p1: LazyListScope) {
        val items = (displayedFeedItems).value
        // Keys and content types come from the snapshot list, so item identity follows each
        // notification rather than its position when the list changes.
        p1.items(count = items.size, key = if (FeedListView13_1_1 != null) FeedListViewItems1( FeedListView13_1_1, items) else null, contentType = FeedListViewItems2(items)) { index: Int ->
            val item = items[index]
            val expanded = expandedById[item.id] ?: false
            val iconBitmap = appIconBitmapCache[item.id]
            // Keyed on id and icon bytes, so the bitmap reloads only when the row's item or its
            // icon data changes, not on every recomposition.
            LaunchedEffect(item.id, item.appIconBytes) {
                loadAppIconBitmap(
                    item = item,
                    appIconBitmapCache = appIconBitmapCache
                )
            }

            NotificationFeedRow(
                item = item,
                index = index,
                resolveText = resolveText,
                appIconBitmap = iconBitmap,
                scrollFrozen = !isScrollInProgress.value,
                getFreshNotification = ({ itemId ->
                    getFreshNotification(itemId = itemId, notificationDao = notificationDao)
                }),
                isHighlighted = highlightedIds.contains(item.id),
                isExpanded = expanded,
                onToggleExpand = ({ ->
                    expandedById[item.id] = !expanded
                    Unit
                }),
                onResend = ({ ->
                    onManualResend(item)
                }),
                onFilterActions = ({ ->
                    onCreateFilter(item)
                }),
                onCreateMaximalFilter = ({ ->
                    onCreateMaximalFilter(item)
                }),
                onToggleSave = ({ ->
                    onToggleSave(item)
                }),
                isTriggeringAction = activeActionKeys.contains(item.notificationKey),
                onActionTap = ({ actionKey: String ->
                    onActionTap(item.notificationKey, actionKey)
                }),
                onOpenDetail = ({ -> onOpenDetail(item) })
            )
        }
    }
}
