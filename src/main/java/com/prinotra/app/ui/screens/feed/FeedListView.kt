/*
 * Renders a notification feed as a lazy column inside a scroll-controls wrapper, along with the
 * card, popup and helper code each row uses. FeedListView keeps its own displayed copy of the
 * items and only swaps in a new list when no scroll is running; lists that arrive mid-scroll wait
 * in a pending slot until the scroll ends. The same state drives jump buttons that show for a
 * while, and a locate request that scrolls to one notification and then reports it for
 * highlighting. Each NotificationFeedRow decides whether it has anything to expand, loads and
 * decodes its big picture off the main thread only while expanded, and opens an inline action
 * popup on a long press or an icon tap. Small helpers map style strings, ARGB ints and envelope
 * statuses to visuals, and insert zero-width break points so long tokens can wrap.
 */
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
import com.prinotra.app.data.notifications.shared.toNotificationLinkPresentationOrNull
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import android.view.HapticFeedbackConstants
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import com.prinotra.app.preferences.LocalDevelopersModeEnabled
import com.prinotra.app.shared.DateTimeFormatter
import com.prinotra.app.ui.components.cards.AppCard
import com.prinotra.app.ui.components.controls.ActionIconTint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.withContext
import android.content.Context
import android.graphics.BitmapFactory
import androidx.core.graphics.drawable.toBitmap
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Drafts
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.foundation.Canvas
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.MoveToInbox
import androidx.compose.ui.text.TextLayoutResult
import java.util.Locale

/**
 * Hosts the feed list. A locate request fires when locateRequestToken is non-zero and differs from
 * the last token handled, so callers bump the token to ask again. onScrollPositionChanged receives
 * the first visible index and its pixel offset, and onLocateHighlight receives the id of the row
 * that was scrolled to.
 */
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
    // Rebuilt only when the context changes, so every recomposition reuses the same repository.
    val languageRepository = remember(context) { LanguageRepository(context) }
    // The lambda is remembered against the content version as well as the locale, so a new
    // translation version yields a new lambda instance; rows that cache text with
    // remember(resolveText) then resolve again.
    val resolveText = remember(
        languageRepository,
        selectedLocaleCode,
        translationContentVersion,
    ) {
        fun(key: String, fallback: String): String {
            val resolved = languageRepository.resolveGuiText(key, selectedLocaleCode)
            // A blank translation falls back to the caller's default, e.g. resolving
            // "app.common.cancel" to an empty string yields "Cancel".
            return resolved.ifBlank { fallback }
        }
    }
    // Fetched once per context and passed down to the rows as notificationDao.
    val dao = remember(context) { NotiCleanDatabase.getInstance(context).notificationDao() }
    // Expansion is kept here, keyed by item id, instead of in each row, so it survives a row
    // leaving the lazy column's composition and coming back.
    val expandedById = remember { mutableStateMapOf<Long, Boolean>() }
    // Cached per item id at list level so icons persist across row disposal; values are nullable,
    // so an id can be present with no bitmap.
    val appIconBitmapCache = remember { mutableStateMapOf<Long, ImageBitmap?>() }
    val scope = rememberCoroutineScope()
    // The list actually rendered. It is remembered without a key, so new feedItems reach it only
    // through the effects below and never directly on recomposition.
    var displayedFeedItems by remember { mutableStateOf(feedItems) }
    // Holds the newest list that arrived during a scroll; each arrival overwrites the last, and
    // null means nothing is waiting.
    var pendingFeedItems by remember { mutableStateOf<List<NotificationFeedItemUiModel>?>(null) }
    var isScrollInProgress by remember { mutableStateOf(false) }
    var showControls by remember { mutableStateOf(false) }
    var hideControlsJob by remember { mutableStateOf<Job?>(null) }
    // Null until the size effect first runs, so the initial list size is recorded instead of being
    // read as growth.
    var previousItemCount by remember { mutableStateOf<Int?>(null) }
    // Stays false for the first 100 ms of stable size, during which growth never shows the
    // controls.
    var hasStabilizedForFabs by remember { mutableStateOf(false) }
    // Wall-clock time of the latest showControlsTemporarily call, used to enforce the minimum
    // visible time once a scroll stops.
    var lastShowTimestamp by remember { mutableStateOf(0L) }
    // Starts at 0, the same value that means "no locate request", so the default token is never
    // treated as pending.
    var lastHandledLocateToken by remember { mutableIntStateOf(0) }

    // Cancels any earlier hide job so the latest call decides when the controls disappear.
    // Example: a 10 s call at t=0 followed by a 2 s call at t=1 s hides the controls at t=3 s, not
    // t=10 s.
    val showControlsTemporarily: (Long) -> Unit = { durationMs ->
        showControls = true
        lastShowTimestamp = System.currentTimeMillis()
        hideControlsJob?.cancel()
        hideControlsJob = scope.launch {
            delay(durationMs)
            showControls = false
        }
    }

    // snapshotFlow emits only when the (index, offset) pair changes, so the callback is not
    // repeated for recompositions that leave the position unchanged.
    LaunchedEffect(listState) {
        snapshotFlow {
            val firstVisibleItemIndex = listState.firstVisibleItemIndex
            val firstVisibleItemScrollOffset = listState.firstVisibleItemScrollOffset
            firstVisibleItemIndex to firstVisibleItemScrollOffset
        }.collect { (index, offset) ->
            onScrollPositionChanged(index, offset)
        }
    }

    // wasScrolling makes sure the end-of-scroll branch runs only after a real scroll, not on the
    // initial false emission.
    LaunchedEffect(listState) {
        var wasScrolling = false
        snapshotFlow { listState.isScrollInProgress }
            .collect { scrolling ->
                onScrollInProgressChanged(scrolling)
                isScrollInProgress = scrolling
                if (scrolling) {
                    // While scrolling, the controls stay up for 10 s from the moment the scroll
                    // starts; lastShowTimestamp is set here.
                    showControlsTemporarily(10_000L)
                    wasScrolling = true
                } else if (wasScrolling) {
                    wasScrolling = false

                    // Pokaż przyciski przez minimum 5 sekund od ostatniego scrolla
                    val elapsedSinceLastShow = System.currentTimeMillis() - lastShowTimestamp
                    val minimumDuration = 5_000L
                    // Example: a scroll that lasted 2 s gives elapsed 2000, so the 10 s job is
                    // replaced by a 3000 ms one and the controls hide 5 s after the scroll began.
                    // A 6 s scroll skips this call, and the original 10 s job keeps running.
                    if (elapsedSinceLastShow < minimumDuration) {
                        showControlsTemporarily(minimumDuration - elapsedSinceLastShow)
                    }

                    // A list that was deferred during the scroll is applied only now, so rows do
                    // not shift under the user's finger.
                    pendingFeedItems?.let { items ->
                        displayedFeedItems = items
                        pendingFeedItems = null
                    }
                }
            }
    }

    // The key compares lists with equals, so a new list with the same contents does not re-run
    // this effect.
    LaunchedEffect(feedItems) {
        if (listState.isScrollInProgress) {
            pendingFeedItems = feedItems
        } else {
            displayedFeedItems = feedItems
            pendingFeedItems = null
        }
    }

    // Keyed on feedItems too, so a target that is not yet in the list is looked up again whenever
    // the list changes.
    LaunchedEffect(
        locateRequestToken,
        feedItems,
        locateNotificationKey,
        locateDeviceId,
    ) {
        // Token 0 means no request, and a token equal to the last handled one was already served.
        if (locateRequestToken != 0 && locateRequestToken != lastHandledLocateToken) {
            val key = locateNotificationKey?.trim().orEmpty()
            val deviceId = locateDeviceId?.trim().orEmpty()
            // A request with a blank key or device id can never match, so its token is marked
            // handled and it is not retried.
            if (key.isBlank() || deviceId.isBlank()) {
                lastHandledLocateToken = locateRequestToken
                return@LaunchedEffect
            }

            // The locate path skips the scroll deferral and applies the newest list right away, so
            // the index found below matches what the LazyColumn will show.
            displayedFeedItems = feedItems
            pendingFeedItems = null
            val targetIndex = displayedFeedItems.indexOfFirst { item ->
                item.notificationKey == key && item.deviceId == deviceId
            }
            // The token is left unhandled here, so a later feedItems change runs the search again.
            if (targetIndex < 0) {
                return@LaunchedEffect
            }

            val targetId = displayedFeedItems[targetIndex].id
            // The scroll waits until the LazyColumn holds the target, and the highlight fires only
            // after the scroll animation finishes, so the target row is on screen. The token is
            // handled only then: a feedItems change that cancels the scroll re-runs this effect,
            // which tries again.
            snapshotFlow { listState.layoutInfo.totalItemsCount }.first { it > targetIndex }
            listState.animateScrollToItem(targetIndex)
            onLocateHighlight(targetId)
            lastHandledLocateToken = locateRequestToken
        }
    }

    // The FAB visibility is exactly the timed showControls flag.
    val showFabs = showControls

    // Wykryj nowe elementy w rzeczywistym czasie i pokaż FAB'y
    LaunchedEffect(displayedFeedItems.size) {
        // Ignoruj powiadomienia podczas startu aplikacji przez pierwsze 100ms
        if (hasStabilizedForFabs && previousItemCount != null) {
            // Growth shows the controls only when the list is not already at its top; e.g. 20 to
            // 21 items with the first visible index at 5 shows them for 10 s, while at index 0
            // nothing happens.
            val currentCount = displayedFeedItems.size
            val prevCount = previousItemCount ?: 0
            if (currentCount > prevCount && listState.firstVisibleItemIndex > 0) {
                // Nowe powiadomienia dotarły - pokaż FAB'y
                showControlsTemporarily(10_000L)
            }
        }
        // Recorded on every run, so the next comparison is against the latest size.
        previousItemCount = displayedFeedItems.size
        // If the size changes within 100 ms, this effect is cancelled and restarted before the
        // flag flips, so the controls react only after the size has held steady for 100 ms.
        if (!hasStabilizedForFabs) {
            delay(100L)
            hasStabilizedForFabs = true
        }
    }

    // The jump callbacks run on the composition's coroutine scope and use displayedFeedItems as
    // captured at the last recomposition.
    ScrollableListWithControls(
        listState = listState,
        itemCount = displayedFeedItems.size,
        showControls = showFabs,
        onJumpToTop = { scope.launch { jumpToTop(listState, showControlsTemporarily, displayedFeedItems) } },
        onJumpToBottom = { scope.launch { jumpToBottom(listState, showControlsTemporarily, displayedFeedItems) } },
        modifier = Modifier.fillMaxSize(),
    ) {
        // Rows are spaced 12 dp apart; the LazyColumn shares listState with the scroll controls
        // and the effects above.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // FeedListViewItems returns a LazyListScope extension, which is applied to this
            // column's scope through invoke(this).
            FeedListViewItems(
                displayedFeedItems = displayedFeedItems,
                expandedById = expandedById,
                appIconBitmapCache = appIconBitmapCache,
                resolveText = resolveText,
                highlightedIds = highlightedIds,
                activeActionKeys = activeActionKeys,
                isScrollInProgress = isScrollInProgress,
                notificationDao = dao,
                onManualResend = onManualResend,
                onCreateFilter = onCreateFilter,
                onCreateMaximalFilter = onCreateMaximalFilter,
                onToggleSave = onToggleSave,
                onActionTap = onActionTap,
                onOpenDetail = onOpenDetail,
            ).invoke(this)
        }
    }
}

/**
 * Shows the controls for 10 s, animates to the first item, and then suspends until the layout has
 * at least one item and no scroll is running, so the coroutine ends only once the list has
 * settled.
 */
private suspend fun jumpToTop(
    listState: LazyListState,
    showControls: ((Long) -> Unit)?,
    feedItems: List<NotificationFeedItemUiModel>,
) {
    showControls?.invoke(10_000L)
    listState.animateScrollToItem(0)
    snapshotFlow { listState.layoutInfo }
        .first { it.totalItemsCount > 0 && !listState.isScrollInProgress }
}

private suspend fun jumpToBottom(
    listState: LazyListState,
    showControls: ((Long) -> Unit)?,
    feedItems: List<NotificationFeedItemUiModel>,
) {
    showControls?.invoke(10_000L)
    // The target index is clamped at 0; e.g. 30 items scroll to index 29, and an empty list
    // targets index 0 instead of -1.
    listState.animateScrollToItem((feedItems.size - 1).coerceAtLeast(0))
    snapshotFlow { listState.layoutInfo }
        .first { it.totalItemsCount > 0 && !listState.isScrollInProgress }
}

/**
 * A single notification card in the feed. Expanding it shows the full body, the big-picture
 * image and the action chips; holding it opens the inline action menu.
 */
@Composable
internal fun NotificationFeedRow(
    item: NotificationFeedItemUiModel,
    index: Int,
    resolveText: (String, String) -> String,
    iconBitmap: ImageBitmap?,
    enableCardHoldMenu: Boolean,
    loadBigPictureBytes: suspend (Long) -> ByteArray?,
    isNew: Boolean = false,
    isExpanded: Boolean = false,
    onToggleExpanded: () -> Unit = {},
    onManualResend: () -> Unit = {},
    onCreateFilter: () -> Unit = {},
    onCreateMaximalFilter: () -> Unit = {},
    onToggleSave: () -> Unit = {},
    actionsEnabled: Boolean = false,
    onActionTap: (actionLabel: String) -> Unit = {},
    onClick: () -> Unit = {},
) {
    val developersModeEnabled = LocalDevelopersModeEnabled.current
    val selectedLocaleCode = LocalSelectedLocaleCode.current
    val view = LocalView.current
    val pressScope = rememberCoroutineScope()
    // Cached per resolveText instance; a new locale or translation version gives a new lambda and
    // so a fresh label.
    val externalLabel = remember(resolveText) {
        resolveText("app.feed.label.external", "External")
    }
    // The result may be null, and then no origin line is drawn (see the let below).
    val originDisplayLabel = resolveExternalOriginDisplayLabel(
        origin = item.origin,
        sourceDeviceName = item.sourceDeviceName,
        externalFallback = externalLabel,
    )
    val uriHandler = LocalUriHandler.current
    // Links that do not convert to a presentation are skipped, and only the first usable one is
    // shown.
    val primaryLink = remember(item.links) {
        item.links.asSequence().mapNotNull { link -> link.toNotificationLinkPresentationOrNull() }.firstOrNull()
    }
    val styleKind = remember(item.notificationStyle) {
        item.notificationStyle.toNotificationStyleKind()
    }
    val hasBigPicture = styleKind == NotificationStyleKind.BIG_PICTURE
    // Action chips only appear for notifications captured on this device.
    val hasLocalActions = item.isFromLocalDevice && item.actionLabels.isNotEmpty()
    // The bodies are compared after trimming, so "Hi " and "Hi" count as equal and do not make the
    // card expandable on their own.
    val bodiesMatch = item.bodyFull.trim() == item.bodyPreview.trim()
    val titleTruncated = item.title.hasTruncationMarker()
    val bodyTruncated = item.bodyPreview.hasTruncationMarker()
    // The three overflow flags reset when the row's id or text changes. They are written only
    // while collapsed, because the expanded layout never overflows: writing false there would drop
    // canExpand, collapse the card, and then set the flag again.
    var titleHasVisualOverflow by remember(item.id, item.title) { mutableStateOf(false) }
    var bodyHasVisualOverflow by remember(item.id, item.bodyPreview, item.bodyFull) { mutableStateOf(false) }
    var linkHasVisualOverflow by remember(item.id, primaryLink?.displayText) { mutableStateOf(false) }
    // Any single reason makes the card expandable: a big picture, local actions, a different full
    // body, a truncation marker, or text that overflows its collapsed line.
    val canExpand = hasBigPicture ||
        hasLocalActions ||
        !bodiesMatch ||
        titleTruncated ||
        bodyTruncated ||
        titleHasVisualOverflow ||
        bodyHasVisualOverflow ||
        linkHasVisualOverflow
    // A stored expanded flag is ignored when the card has nothing more to show.
    val effectiveExpanded = isExpanded && canExpand
    // Starts from the item's own bytes. The effect below copies them again whenever the item or
    // its bytes change.
    var resolvedBigPictureBytes by remember(item.id, item.bigPictureBytes) {
        mutableStateOf(item.bigPictureBytes)
    }
    LaunchedEffect(item.id, item.bigPictureBytes) {
        resolvedBigPictureBytes = item.bigPictureBytes
    }
    // Big-picture bytes are loaded lazily, only once the card is expanded.
    LaunchedEffect(item.id, styleKind, effectiveExpanded, resolvedBigPictureBytes) {
        // Loads only when expanded, big-picture style and no bytes yet. A successful load changes
        // the key, and the effect re-runs but skips; a null result leaves the state and keys
        // unchanged, so the load is not retried until the card is expanded again.
        if (
            effectiveExpanded &&
            styleKind == NotificationStyleKind.BIG_PICTURE &&
            resolvedBigPictureBytes == null
        ) {
            resolvedBigPictureBytes = loadBigPictureBytes(item.id)
        }
    }
    // Cleared whenever its inputs change, so an old image is not shown while the new bytes decode.
    var largeImageBitmap by remember(resolvedBigPictureBytes, styleKind, effectiveExpanded) {
        mutableStateOf<ImageBitmap?>(null)
    }
    // Decoding runs on Dispatchers.Default. Collapsing the card or a non-big-picture style sets
    // the bitmap to null, which drops the decoded image.
    LaunchedEffect(resolvedBigPictureBytes, styleKind, effectiveExpanded) {
        largeImageBitmap = if (
            effectiveExpanded &&
            styleKind == NotificationStyleKind.BIG_PICTURE
        ) {
            withContext(Dispatchers.Default) {
                decodeImageOrNull(resolvedBigPictureBytes)
            }
        } else {
            null
        }
    }
    val bodyText = if (effectiveExpanded) item.bodyFull else item.bodyPreview
    // Collapsed bodies are limited to one line; expanded ones are unlimited.
    val bodyMaxLines = if (effectiveExpanded) Int.MAX_VALUE else 1
    val titleTextStyle = MaterialTheme.typography.bodyMedium
    val bodyTextStyle =
        if (effectiveExpanded) MaterialTheme.typography.bodySmall else MaterialTheme.typography.labelMedium
    val contentVerticalPadding = if (effectiveExpanded) 12.dp else 8.dp

    // notificationColor is a packed ARGB int; without one the outline variant colour is used for
    // the stripe and the press tint.
    val accentColor = item.notificationColor?.toComposeColor() ?: MaterialTheme.colorScheme.outlineVariant
    val baseCardColor = if (isNew) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    // Keyed by item id, so a reused row slot does not carry an open menu over to a different
    // notification.
    var isInlineMenuExpanded by remember(item.id) { mutableStateOf(false) }
    var isIconInviteBlinking by remember(item.id) { mutableStateOf(false) }
    // Runs from 0 to 1 while the card is held, and feeds the lerp below.
    val pressDarken = remember(item.id) { Animatable(0f) }
    // Turning the hold menu off stops the icon blink and drops any press tint at once, without
    // animating.
    LaunchedEffect(enableCardHoldMenu) {
        if (!enableCardHoldMenu) {
            isIconInviteBlinking = false
            if (pressDarken.value > 0f) {
                pressDarken.snapTo(0f)
            }
        }
    }
    // The tint mixes the base colour toward the accent at most 18%: pressDarken 1 gives 18%
    // accent, and 0.5 gives 9%.
    val cardColor = androidx.compose.ui.graphics.lerp(
        baseCardColor,
        androidx.compose.ui.graphics.lerp(baseCardColor, accentColor, 0.18f),
        pressDarken.value,
    )
    val deviceStripeColor = item.origin.stripeColor()
    AppCard(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("feed-row-${index}"),
        containerColor = cardColor,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (isNew) Modifier.testTag("feed-highlighted") else Modifier)
                .drawBehind {
                    // Two 2 dp stripes are drawn at the left edge, the accent from 0 to 2 dp and
                    // the device colour from 2 to 4 dp; the Row's extra 4 dp of horizontal padding
                    // keeps content clear of them.
                    val stripeWidth = 2.dp.toPx()
                    drawRect(
                        color = accentColor,
                        topLeft = Offset.Zero,
                        size = Size(stripeWidth, size.height),
                    )
                    drawRect(
                        color = deviceStripeColor,
                        topLeft = Offset(
                            x = stripeWidth,
                            y = 0f,
                        ),
                        size = Size(stripeWidth, size.height),
                    )
                },
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp)
                    .padding(horizontal = 12.dp, vertical = contentVerticalPadding),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The icon always opens the menu on tap (the enabled flag is passed as true), even
                // when the card's hold menu is off.
                NotificationAppIcon(
                    item.appName,
                    iconBitmap,
                    accentColor,
                    effectiveExpanded,
                    true,
                    isIconInviteBlinking,
                    Modifier.align(Alignment.CenterVertically),
                ) {
                    isInlineMenuExpanded = true
                }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .pointerInput(enableCardHoldMenu, item.id) {
                            // pointerInput is keyed on the hold-menu flag and item id, so the
                            // detector restarts with current values. When the menu is off, press
                            // and long press do nothing, but a tap still calls onClick.
                            detectTapGestures(
                                onPress = {
                                    if (enableCardHoldMenu) {
                                        pressScope.launch { pressDarken.animateTo(1f) }
                                        // The fade back is launched whether the press ends in a
                                        // release or a cancel, so the tint never stays on.
                                        tryAwaitRelease()
                                        pressScope.launch { pressDarken.animateTo(0f) }
                                    }
                                },
                                onLongPress = {
                                    if (enableCardHoldMenu) {
                                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                                        isIconInviteBlinking = false
                                        isInlineMenuExpanded = true
                                    }
                                },
                                onTap = { onClick() },
                            )
                        },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    originDisplayLabel?.let { label ->
                        Text(
                            text = label,
                            modifier = Modifier
                                .padding(bottom = 2.dp)
                                .testTag("feed-origin-label-$index"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        // The wrap helper adds break points so long URLs or tokens can wrap when
                        // the title is expanded.
                        Text(
                            text = item.title.forNotificationCardWrap(),
                            modifier = Modifier
                                .weight(1f)
                                .testTag("feed-title-$index"),
                            style = titleTextStyle,
                            maxLines = if (effectiveExpanded) Int.MAX_VALUE else 1,
                            overflow = if (effectiveExpanded) TextOverflow.Clip else TextOverflow.Ellipsis,
                            softWrap = true,
                            onTextLayout = { layoutResult ->
                                if (!effectiveExpanded) {
                                    titleHasVisualOverflow = layoutResult.hasVisualOverflow
                                }
                            },
                        )
                        Row(
                            modifier = Modifier.padding(start = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            // A removal time takes the place of the capture time when one is
                            // present.
                            Text(
                                text = DateTimeFormatter.formatFeedTimestamp(
                                    epochMillis = item.removedAt ?: item.capturedAt,
                                    selectedLocaleCode = selectedLocaleCode,
                                ),
                                modifier = Modifier.testTag("feed-timestamp-$index"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            item.envelopeStatus?.let { envelopeStatus ->
                                NotificationEnvelopeStatusIcon(
                                    ui = envelopeStatus,
                                    index = index,
                                    resolveText = resolveText,
                                )
                            }

                            if (item.keepUntilManual) {
                                Icon(
                                    modifier = Modifier
                                        .size(14.dp)
                                        .testTag("feed-keep-until-manual-$index"),
                                    imageVector = Icons.Filled.PushPin,
                                    tint = ActionIconTint.local,
                                    contentDescription = resolveText("app.feed.list.pinned", "Pinned"),
                                )
                            }

                            // The 26 dp placeholder keeps the timestamp and icons in the same
                            // place whether or not the expand button is shown.
                            if (canExpand) {
                                IconButton(
                                    onClick = onToggleExpanded,
                                    modifier = Modifier
                                        .size(26.dp)
                                        .testTag("feed-expand-$index"),
                                ) {
                                    Icon(
                                        imageVector = if (effectiveExpanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                                        contentDescription = if (effectiveExpanded) {
                                            resolveText("app.feed.list.collapse", "Collapse")
                                        } else {
                                            resolveText("app.feed.list.expand", "Expand")
                                        },
                                    )
                                }
                            } else {
                                Box(modifier = Modifier.size(26.dp))
                            }
                        }
                    }
                    Text(
                        text = bodyText.forNotificationCardWrap(),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = if (effectiveExpanded) 8.dp else 4.dp)
                            .testTag("feed-body-$index"),
                        style = bodyTextStyle,
                        maxLines = bodyMaxLines,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = true,
                        onTextLayout = { layoutResult ->
                            if (!effectiveExpanded) {
                                bodyHasVisualOverflow = layoutResult.hasVisualOverflow
                            }
                        },
                    )
                    // The link shows displayText but opens launchUrl through the platform URI
                    // handler.
                    primaryLink?.let { presentation ->
                        Text(
                            text = presentation.displayText.forNotificationCardWrap(),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 6.dp)
                                .testTag("feed-link-$index")
                                .clickable {
                                    uriHandler.openUri(presentation.launchUrl)
                                },
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                            textDecoration = TextDecoration.Underline,
                            maxLines = if (effectiveExpanded) Int.MAX_VALUE else 1,
                            overflow = if (effectiveExpanded) TextOverflow.Clip else TextOverflow.Ellipsis,
                            softWrap = true,
                            onTextLayout = { layoutResult ->
                                if (!effectiveExpanded) {
                                    linkHasVisualOverflow = layoutResult.hasVisualOverflow
                                }
                            },
                        )
                    }
                    if (effectiveExpanded) {
                        // Nothing is drawn until the background decode has produced a bitmap, and
                        // nothing is drawn for undecodable bytes.
                        largeImageBitmap?.let { bitmap ->
                            Image(
                                modifier = Modifier
                                    .padding(top = 10.dp)
                                    .fillMaxWidth()
                                    .height(150.dp)
                                    .clip(RoundedCornerShape(10.dp)),
                                bitmap = bitmap,
                                contentDescription = "${item.appName} notification image",
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }

                    // These are the same conditions as hasLocalActions, applied only while
                    // expanded; actionsEnabled controls whether the chips can be tapped.
                    if (effectiveExpanded && item.isFromLocalDevice && item.actionLabels.isNotEmpty()) {
                        NotificationActionChips(
                            index = index,
                            actionLabels = item.actionLabels,
                            enabled = actionsEnabled,
                            onActionTap = onActionTap,
                        )
                    }
                }
            }
            // Each menu callback closes the menu before calling the row's handler.
            if (isInlineMenuExpanded) {
                // The open-details button is shown only in developers mode, and the send button
                // only for linked items from this device.
                NotificationInlineActionMenu(
                    developersModeEnabled,
                    item.isFromLocalDevice && item.isLinked,
                    item.keepUntilManual,
                    resolveText,
                    {
                        isInlineMenuExpanded = false
                        onClick()
                    },
                    {
                        isInlineMenuExpanded = false
                        onManualResend()
                    },
                    {
                        isInlineMenuExpanded = false
                        onCreateFilter()
                    },
                    {
                        isInlineMenuExpanded = false
                        onCreateMaximalFilter()
                    },
                    {
                        isInlineMenuExpanded = false
                        onToggleSave()
                    },
                    { isInlineMenuExpanded = false },
                )
                // Keeps a coroutine suspended while the menu is in composition; it is cancelled
                // when the menu closes.
                LaunchedEffect(isInlineMenuExpanded) {
                    if (isInlineMenuExpanded) {
                        awaitCancellation()
                    }
                }
            }
        }
    }
}

/**
 * Returns null for null or empty input, and also when decoding throws or BitmapFactory returns
 * null for unreadable data.
 */
internal fun decodeImageOrNull(imageBytes: ByteArray?): ImageBitmap? {
    if (imageBytes == null || imageBytes.isEmpty()) return null
    return runCatching {
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }.getOrNull()?.asImageBitmap()
}

/**
 * Chips sit in a horizontally scrolling row, so labels wider than the card can still be reached.
 */
@Composable
private fun NotificationActionChips(
    index: Int,
    actionLabels: List<String>,
    enabled: Boolean = false,
    onActionTap: (String) -> Unit = {},
) {
    val scrollState = rememberScrollState()
    Row(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .horizontalScroll(scrollState)
            .testTag("feed-actions-$index"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // At most four chips are shown; the rest are summarized in a "+N" chip.
        actionLabels.take(4).forEach { actionLabel ->
            OutlinedButton(
                onClick = { onActionTap(actionLabel) },
                modifier =
                    Modifier
                        .height(30.dp)
                        .clip(RoundedCornerShape(999.dp)),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                enabled = enabled,
            ) {
                Text(
                    text = actionLabel,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Example: six labels give four tappable chips and a disabled "+2" chip.
        if (actionLabels.size > 4) {
            OutlinedButton(
                onClick = {},
                modifier =
                    Modifier
                        .height(30.dp)
                        .clip(RoundedCornerShape(999.dp)),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                enabled = false,
            ) {
                Text(text = "+${actionLabels.size - 4}", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

/**
 * Renders the drawable into a bitmap and encodes it as PNG; any failure along the way returns
 * null.
 */
private fun drawableToPngBytes(drawable: android.graphics.drawable.Drawable): ByteArray? = runCatching {
    java.io.ByteArrayOutputStream().also { drawable.toBitmap().compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
}.getOrNull()

private data class NotificationDisplayInfo(
    val appName: String,
    val appIconPng: ByteArray?,
)

/**
 * Returns a lookup that captures the package manager once and can then be called per package. A
 * blank or missing label falls back to the package name, and any error, such as an unknown
 * package, gives the package name with no icon.
 */
private fun Context.resolveNotificationDisplayInfo(): (String) -> NotificationDisplayInfo {
    val packageManager = packageManager
    return { packageName ->
        try {
            val appInfo = packageManager.getApplicationInfo(packageName, 0)
            val label = appInfo.loadLabel(packageManager)?.toString()?.ifBlank { null } ?: packageName
            val iconBytes = drawableToPngBytes(packageManager.getApplicationIcon(appInfo))

            NotificationDisplayInfo(
                appName = label,
                appIconPng = iconBytes,
            )
        } catch (e: Throwable) {
            NotificationDisplayInfo(
                appName = packageName,
                appIconPng = null,
            )
        }
    }
}

// Shows an app icon, or the app name's initial letter when there is no bitmap,
// pulsing and blinking while inviteBlink is set.
@Composable
private fun NotificationAppIcon(
    appName: String,
    iconBitmap: ImageBitmap?,
    accentColor: Color,
    isExpanded: Boolean,
    isActionMenuEnabled: Boolean,
    inviteBlink: Boolean = false,
    modifier: Modifier = Modifier,
    onActionMenuRequested: () -> Unit = {}
) {
    // Expanded cards use a larger icon with a larger corner radius.
    val sizeDp = if (isExpanded) 32.dp else 28.dp
    val shape = RoundedCornerShape(if (isExpanded) 10.dp else 8.dp)
    // Both animations run all the time; scale goes 1 to 1.14 and alpha 1 to 0.62 over 360 ms, then
    // back, for a 720 ms cycle, but they only take effect when inviteBlink is set.
    val transition = rememberInfiniteTransition(label = "appIconInviteBlink")
    val pulseScale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.14f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 360, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "appIconInvitePulse"
    )
    val pulseAlpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.62f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 360, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "appIconInviteAlpha"
    )

    Box(
        modifier = modifier
            .graphicsLayer {
                if (inviteBlink) {
                    scaleX = pulseScale
                    scaleY = pulseScale
                    alpha = pulseAlpha
                } else {
                    scaleX = 1f
                    scaleY = 1f
                    alpha = 1f
                }
            }
            .pointerInput(isActionMenuEnabled) {
                detectTapGestures(
                    onTap = {
                        if (isActionMenuEnabled) {
                            onActionMenuRequested()
                        }
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier.then(Modifier)
        ) {
            if (iconBitmap != null) {
                Image(
                    bitmap = iconBitmap,
                    contentDescription = if (isActionMenuEnabled) {
                        "$appName icon. Tap to open actions"
                    } else {
                        "$appName icon"
                    },
                    modifier = Modifier
                        .size(sizeDp)
                        .clip(shape),
                    contentScale = ContentScale.Crop
                )
            } else {
                // Example: "  slack" gives "S", and a blank name gives "?".
                val initial = appName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "?"
                Box(
                    modifier = Modifier
                        .size(sizeDp)
                        .clip(CircleShape)
                        .background(accentColor.copy(alpha = 0.2f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = initial,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        }
    }
}

/**
 * Shows a popup row of action buttons above the card; the caller hides it by dropping it from
 * composition.
 */
@Composable
private fun NotificationInlineActionMenu(
    showOpenDetailAction: Boolean,
    showSendAction: Boolean,
    isPinned: Boolean = false,
    resolveText: (String, String) -> String,
    onOpenDetail: () -> Unit,
    onSend: () -> Unit,
    onCreateFilter: () -> Unit,
    onCreateMaximalFilter: () -> Unit,
    onToggleSave: () -> Unit = {},
    onCancel: () -> Unit,
) {
    // For the first 300 ms both outside clicks and onDismissRequest, including back presses, are
    // ignored; after that either one calls onCancel.
    var dismissArmed by remember { mutableStateOf(false) }

    // Outside dismissal is only enabled after a short delay.
    LaunchedEffect(Unit) {
        delay(300)
        dismissArmed = true
    }

    Popup(
        onDismissRequest = { if (dismissArmed) onCancel() },
        alignment = Alignment.TopCenter,
        properties = PopupProperties(
            focusable = true,
            dismissOnBackPress = true,
            dismissOnClickOutside = dismissArmed
        )
    ) {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.98f))
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (showOpenDetailAction) {
                NotificationInlineActionButton(
                    icon = Icons.Filled.Drafts,
                    label = resolveText("app.feed.list.action.open_details", "Open notification details"),
                    onClick = onOpenDetail
                )
            }

            if (showSendAction) {
                NotificationInlineActionButton(
                    icon = Icons.AutoMirrored.Filled.Send,
                    label = resolveText("app.feed.list.action.send", "Send"),
                    onClick = onSend
                )
            }

            // A tap creates a normal filter, and a long press creates the maximal one.
            NotificationInlineActionButton(
                icon = Icons.Filled.FilterList,
                label = resolveText("app.feed.list.action.filter", "Filter"),
                onClick = onCreateFilter,
                onLongPress = onCreateMaximalFilter
            )

            // For an item that is already pinned, the pin icon is struck through and labelled as
            // unpin.
            NotificationInlineActionButton(
                icon = Icons.Filled.PushPin,
                crossedIcon = isPinned,
                label = if (isPinned) {
                    resolveText("app.feed.list.action.unpin", "Unpin")
                } else {
                    resolveText("app.feed.list.action.pin", "Pin")
                },
                onClick = onToggleSave
            )

            NotificationInlineActionButton(
                icon = Icons.Filled.Close,
                label = resolveText("app.common.cancel", "Cancel"),
                onClick = onCancel
            )
        }
    }
}

/**
 * Without onLongPress the button is a plain clickable. With it, a gesture detector tells taps from
 * long presses and fades the button while it is held; at full press, alpha is 1 - 0.15 = 0.85.
 */
@Composable
private fun NotificationInlineActionButton(
    label: String,
    icon: ImageVector,
    crossedIcon: Boolean = false,
    onClick: () -> Unit,
    onLongPress: (() -> Unit)? = null
) {
    val crossedIconColor = MaterialTheme.colorScheme.error
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Drives the slight fade of the button while it is held down
    val pressDarken = remember { Animatable(0f) }
    val baseModifier = Modifier
        .size(36.dp)
        .clip(CircleShape)
        .background(MaterialTheme.colorScheme.surface)
    val buttonModifier = if (onLongPress == null) {
        Modifier.clickable(onClick = onClick)
    } else {
        Modifier.pointerInput(onClick, onLongPress) {
            detectTapGestures(
                onPress = {
                    scope.launch { pressDarken.animateTo(1f) }
                    tryAwaitRelease()
                    scope.launch { pressDarken.animateTo(0f) }
                },
                onTap = { onClick() },
                onLongPress = {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    onLongPress()
                }
            )
        }
    }

    Box(
        modifier = baseModifier
            .then(buttonModifier)
            .graphicsLayer { alpha = 1f - pressDarken.value * 0.15f },
        contentAlignment = Alignment.Center
    ) {
        Box(
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(18.dp)
            )
            // The line runs from 15% to 85% of the icon box, so it stays inside the 18 dp glyph.
            if (crossedIcon) {
                // Diagonal strike-through from bottom-left to top-right
                Canvas(modifier = Modifier.size(18.dp)) {
                    drawLine(
                        color = crossedIconColor,
                        start = Offset(size.width * 0.15f, size.height * 0.85f),
                        end = Offset(size.width * 0.85f, size.height * 0.15f),
                        strokeWidth = 2.dp.toPx()
                    )
                }
            }
        }
    }
}

/**
 * Each status maps to one icon, label and tint; every status except RECEIVED shares the
 * MailOutline icon and differs only by tint and label. Both whens have no else branch, so a new
 * status value needs a case in each.
 */
@Composable
private fun NotificationEnvelopeStatusIcon(
    ui: EnvelopeStatusUi,
    index: Int,
    resolveText: (String, String) -> String,
) {
    val (icon, cd) =
        when (ui) {
            EnvelopeStatusUi.RECEIVED ->
                Icons.Filled.MoveToInbox to
                    resolveText("app.feed.envelope.received", "Envelope received")
            EnvelopeStatusUi.PENDING ->
                Icons.Filled.MailOutline to
                    resolveText("app.feed.envelope.pending", "Envelope pending")
            EnvelopeStatusUi.FAILED ->
                Icons.Filled.MailOutline to
                    resolveText("app.feed.envelope.failed", "Envelope failed")
            EnvelopeStatusUi.OUTBOUNDED ->
                Icons.Filled.MailOutline to
                    resolveText("app.feed.envelope.sent", "Envelope sent")
            EnvelopeStatusUi.REJECTED ->
                Icons.Filled.MailOutline to
                    resolveText("app.feed.envelope.rejected", "Envelope rejected")
        }
    val tint =
        when (ui) {
            EnvelopeStatusUi.RECEIVED -> Color(0xFF9E9E9E)
            EnvelopeStatusUi.PENDING -> Color(0xFF64B5F6)
            EnvelopeStatusUi.FAILED -> Color(0xFFE53935)
            EnvelopeStatusUi.OUTBOUNDED -> Color(0xFF2E7D32)
            EnvelopeStatusUi.REJECTED -> Color(0xFFFF9800)
        }
    Icon(
        imageVector = icon,
        contentDescription = cd,
        modifier =
            Modifier
                .size(14.dp)
                .testTag("feed-envelope-status-$index"),
        tint = tint,
    )
}

/**
 * Matching is by substring after lowercasing, so a class-style name such as
 * "android.app.Notification$BigPictureStyle" gives BIG_PICTURE. A null or blank string gives
 * OTHER, and big picture is checked before big text.
 */
private fun String?.toNotificationStyleKind(): NotificationStyleKind {
    val normalized = this?.trim()?.lowercase(Locale.US).orEmpty()
    return when {
        normalized.contains("bigpicture") || normalized.contains("big_picture") ->
            NotificationStyleKind.BIG_PICTURE
        normalized.contains("bigtext") || normalized.contains("big_text") ->
            NotificationStyleKind.BIG_TEXT
        else -> NotificationStyleKind.OTHER
    }
}

// Converts a packed ARGB int into a Compose color.
private fun Int.toComposeColor(): Color {
    // Each channel is shifted down, masked to 8 bits and scaled to 0..1; e.g. 0x80FF0000 gives
    // alpha 128/255 ≈ 0.5, red 1, green 0 and blue 0.
    val alpha = (this ushr 24 and 0xFF) / 255f
    val red = (this ushr 16 and 0xFF) / 255f
    val green = (this ushr 8 and 0xFF) / 255f
    val blue = (this and 0xFF) / 255f
    return Color(red = red, green = green, blue = blue, alpha = alpha)
}

/**
 * The character that forNotificationCardWrap inserts as a break point.
 */
private const val SHY_CARD_WRAP = '\u200B'

/**
 * Both the single ellipsis character and three dots count as a marker.
 */
private fun String.hasTruncationMarker(): Boolean =
    endsWith('…') || endsWith("...")

/**
 * True if the text has visual overflow or its last line ends before the end of the text.
 */
internal fun TextLayoutResult.isTextTruncated(): Boolean {
    // An empty layout is never truncated. Otherwise the last visible line's end is compared with
    // the full text length; e.g. a 100-character text whose last visible line ends at 80 returns
    // true.
    if (lineCount == 0) return false
    if (hasVisualOverflow) return true
    val lastLine = lineCount - 1
    val lastEnd = getLineEnd(lastLine, visibleEnd = true)
    return lastEnd < layoutInput.text.length
}

/**
 * Inserts zero-width spaces after URL punctuation and after every 24 characters without
 * whitespace, so long tokens can wrap within the card width.
 */
fun String.forNotificationCardWrap(): String {
    if (isEmpty()) return this
    // Extra capacity is reserved for about one inserted break per 16 characters.
    val out = StringBuilder(length + length / 16)
    var run = 0
    for (ch in this) {
        out.append(ch)
        // Whitespace already allows wrapping, so it resets the run without adding a break.
        if (ch.isWhitespace()) {
            run = 0
            continue
        }
        run++
        val mid = (run >= 24) ||
            (ch == '/' || ch == '?' || ch == '&' || ch == '=' || ch == '.' || ch == '-' || ch == '_')
        // A break follows each listed punctuation character and every 24th character of an
        // unbroken run, and the run counter restarts there. Example: "ab/cd" becomes "ab/", a
        // break, then "cd", and 30 letters with no spaces get one break after the 24th.
        if (mid) {
            out.append(SHY_CARD_WRAP)
            run = 0
        }
    }
    return out.toString()
}
