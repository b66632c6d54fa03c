package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.preferences.LocalSelectedLocaleCode
import com.prinotra.app.preferences.LocalTranslationContentVersion
import com.prinotra.app.ui.components.layout.ScrollableListWithControls
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

@Composable
fun FeedListView(
    feedItems: List<NotificationFeedItemUiModel>,
    listState: LazyListState,
    highlightedIds: Set<Long>,
    onOpenDetail: (NotificationFeedItemUiModel) -> Unit,
    onManualResend: (NotificationFeedItemUiModel) -> Unit,
    onCreateFilter: (NotificationFeedItemUiModel) -> Unit = {},
    onCreateMaximalFilter: (NotificationFeedItemUiModel) -> Unit = {},
    onToggleSave: (NotificationFeedItemUiModel) -> Unit = {},
    activeActionKeys: Set<String> = emptySet(),
    onActionTap: (String, String) -> Unit = { _, _ -> },
    onScrollPositionChanged: (Int, Int) -> Unit = { _, _ -> },
    onScrollInProgressChanged: (Boolean) -> Unit = {},
    locateNotificationKey: String? = null,
    locateDeviceId: String? = null,
    locateRequestToken: Int = 0,
    onLocateHighlight: (Long) -> Unit = {},
) {
    val context = LocalContext.current
    val selectedLocaleCode = LocalSelectedLocaleCode.current
    val translationContentVersion = LocalTranslationContentVersion.current
    val languageRepository = remember(context) { LanguageRepository(context) }
    // Keyed on the content version so that reloaded translations take effect even when the locale
    // is unchanged.
    val resolveText = remember(
        languageRepository,
        selectedLocaleCode,
        translationContentVersion,
    ) {
        fun(key: String, fallback: String): String {
            val resolved = languageRepository.resolveGuiText(key, selectedLocaleCode)
            // A blank translation falls back to the caller's default text.
            return resolved.ifBlank { fallback }
        }
    }
    val dao = remember(context) { NotiCleanDatabase.getInstance(context).notificationDao() }
    val expandedById = remember { mutableStateMapOf<Long, Boolean>() }
    val appIconBitmapCache = remember { mutableStateMapOf<Long, ImageBitmap>() }
    val scope = rememberCoroutineScope()
    var displayedFeedItems by remember { mutableStateOf(feedItems) }
    var pendingFeedItems by remember { mutableStateOf<List<NotificationFeedItemUiModel>?>(null) }
    var isScrollInProgress by remember { mutableStateOf(false) }
    var showControls by remember { mutableStateOf(false) }
    var hideControlsJob by remember { mutableStateOf<Job?>(null) }
    var previousItemCount by remember { mutableStateOf<Int?>(null) }
    var hasStabilizedForFabs by remember { mutableStateOf(false) }
    var lastShowTimestamp by remember { mutableStateOf(0L) }
    var lastHandledLocateToken by remember { mutableIntStateOf(0) }

    // Cancelling the previous hide job makes the latest duration win, instead of an older timer
    // hiding the buttons early.
    val showControlsTemporarily: (Long) -> Unit = { durationMs ->
        showControls = true
        lastShowTimestamp = System.currentTimeMillis()
        hideControlsJob?.cancel()
        hideControlsJob = scope.launch {
            delay(durationMs)
            showControls = false
        }
    }

    LaunchedEffect(listState) {
        snapshotFlow {
            val firstVisibleItemIndex = listState.firstVisibleItemIndex
            val firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset
            firstVisibleItemIndex to firstVisibleItemScrollOffset
        }.collect { (index, offset) ->
            onScrollPositionChanged(index, offset)
        }
    }

    LaunchedEffect(listState) {
        // The flag ignores the initial false emission, so stop handling runs only after a real
        // scroll.
        var wasScrolling = false
        snapshotFlow { listState.isScrollInProgress }
            .collect { scrolling ->
                onScrollInProgressChanged(scrolling)
                isScrollInProgress = scrolling
                if (scrolling) {
                    showControlsTemporarily(10_000L)
                    wasScrolling = true
                } else if (wasScrolling) {
                    wasScrolling = false

                    // Pokaż przyciski przez minimum 5 sekund od ostatniego scrolla
                    val elapsedSinceLastShow = System.currentTimeMillis() - lastShowTimestamp
                    val minimumDuration = 5_000L
                    if (elapsedSinceLastShow < minimumDuration) {
                        showControlsTemporarily(minimumDuration - elapsedSinceLastShow)
                    }

                    pendingFeedItems?.let { items ->
                        displayedFeedItems = items
                        pendingFeedItems = null
                    }
                }
            }
    }

    // While a scroll is in progress, new items wait in pendingFeedItems and are applied when the
    // scroll stops. This keeps rows from shifting under a drag or fling. A newer list overwrites
    // an older pending one.
    LaunchedEffect(feedItems) {
        if (listState.isScrollInProgress) {
            pendingFeedItems = feedItems
        } else {
            displayedFeedItems = feedItems
            pendingFeedItems = null
        }
    }

    LaunchedEffect(
        locateRequestToken,
        feedItems,
        locateNotificationKey,
        locateDeviceId,
    ) {
        // A token of 0 means no request. The handled token stops the same request from scrolling
        // again each time feedItems changes.
        if (locateRequestToken != 0 && locateRequestToken != lastHandledLocateToken) {
            val key = locateNotificationKey?.trim().orEmpty()
            val deviceId = locateDeviceId?.trim().orEmpty()
            // A blank key or device id can never match, so the request is marked handled and
            // dropped.
            if (key.isBlank() || deviceId.isBlank()) {
                lastHandledLocateToken = locateRequestToken
                return@LaunchedEffect
            }

            // Locating skips the pending buffer so that targetIndex is an index into the list the
            // LazyColumn actually shows.
            displayedFeedItems = feedItems
            pendingFeedItems = null
            val targetIndex = displayedFeedItems.indexOfFirst { item ->
                item.notificationKey == key && item.deviceId == deviceId
            }
            // The token is left unhandled here, so a later feedItems change re-runs this effect
            // and retries once the item arrives.
            if (targetIndex < 0) {
                return@LaunchedEffect
            }

            lastHandledLocateToken = locateRequestToken
            val targetId = displayedFeedItems[targetIndex].id
            // The highlight fires only after the scroll animation finishes, so the target row is
            // on screen.
            listState.animateScrollToItem(targetIndex)
            onLocateHighlight(targetId)
        }
    }

    val showFabs = showControls

    // Wykryj nowe elementy w rzeczywistym czasie i pokaż FAB'y
    LaunchedEffect(displayedFeedItems.size) {
        // Ignoruj powiadomienia podczas startu aplikacji przez pierwsze 100ms
        if (hasStabilizedForFabs && previousItemCount != null) {
            val currentCount = displayedFeedItems.size
            val prevCount = previousItemCount ?: 0
            if (currentCount > prevCount && listState.firstVisibleItemIndex > 0) {
                // Nowe powiadomienia dotarły - pokaż FAB'y
                showControlsTemporarily(10_000L)
            }
        }
        previousItemCount = displayedFeedItems.size
        if (!hasStabilizedForFabs) {
            // If the size changes within these 100 ms, the effect restarts and the wait begins
            // again.
            delay(100L)
            hasStabilizedForFabs = true
        }
    }

    ScrollableListWithControls(
        listState = listState,
        itemCount = displayedFeedItems.size,
        showControls = showFabs,
        onJumpToTop = { scope.launch { jumpToTop(listState, showControlsTemporarily, displayedFeedItems) } },
        onJumpToBottom = { scope.launch { jumpToBottom(listState, showControlsTemporarily, displayedFeedItems) } },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            feedListItems(
                feedItems = displayedFeedItems,
                expandedById = expandedById,
                appIconBitmapCache = appIconBitmapCache,
                resolveText = resolveText,
                highlightedIds = highlightedIds,
                activeActionKeys = activeActionKeys,
                isScrollInProgress = isScrollInProgress,
                dao = dao,
                onManualResend = onManualResend,
                onCreateFilter = onCreateFilter,
                onCreateMaximalFilter = onCreateMaximalFilter,
                onToggleSave = onToggleSave,
                onActionTap = onActionTap,
                onOpenDetail = onOpenDetail,
            )
        }
    }
}

private suspend fun jumpToTop(
    listState: LazyListState,
    showControls: ((Long) -> Unit)?,
    feedItems: List<NotificationFeedItemUiModel>,
) {
    showControls?.invoke(10_000L)
    listState.animateScrollToItem(0)
    // Returns only after the layout has items and no scroll is in progress.
    snapshotFlow { listState.layoutInfo }
        .first { it.totalItemsCount > 0 && !listState.isScrollInProgress }
}

private suspend fun jumpToBottom(
    listState: LazyListState,
    showControls: ((Long) -> Unit)?,
    feedItems: List<NotificationFeedItemUiModel>,
) {
    showControls?.invoke(10_000L)
    // For an empty list this targets index 0 instead of -1.
    listState.animateScrollToItem((feedItems.size - 1).coerceAtLeast(0))
    snapshotFlow { listState.layoutInfo }
        .first { it.totalItemsCount > 0 && !listState.isScrollInProgress }
}
