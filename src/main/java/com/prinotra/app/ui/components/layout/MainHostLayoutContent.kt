/*
 * Builds the main host screen as a padded, full-size stack: a swipeable pager sits at the bottom,
 * and above it either a notification detail view or at most one settings overlay. The pager and
 * the overlays get the same MutableState holders and the same PagerState and CoroutineScope, so a
 * write made on one side recomposes the other. A selected notification is shown before any
 * overlay, but only while developers mode is on; otherwise overlay.value picks the settings
 * screen. Several requests arrive as a value plus an integer token, and both are handed to the
 * screens that use them.
 */
package com.prinotra.app.ui.components.layout

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.prinotra.app.ui.components.gestures.SwipeToSwitchPager
import com.prinotra.app.ui.screens.feed.NotificationFeedItemUiModel
import com.prinotra.app.ui.screens.feed.detail.NotificationDetailScreen
import com.prinotra.app.ui.screens.settings.about.AboutSettingsScreen
import com.prinotra.app.ui.screens.settings.backup.BackupSettingsScreen
import com.prinotra.app.ui.screens.settings.behavior.BehaviorSettingsScreen
import com.prinotra.app.ui.screens.settings.language.LanguageSettingsScreen
import com.prinotra.app.ui.screens.settings.linking.LinkingSettingsScreen
import com.prinotra.app.ui.screens.settings.retention.RetentionSettingsScreen
import com.prinotra.app.ui.screens.settings.subscriptionsdonates.SubscriptionsDonatesSettingsScreen
import com.prinotra.app.ui.screens.settings.theme.ThemeSettingsScreen
import com.prinotra.app.ui.screens.support.SupportRequestScreen

import kotlinx.coroutines.CoroutineScope

/**
 * Most parameters are MutableState holders rather than plain values, so the callbacks built here
 * can write back into the caller's state; the plain String?, Int and Uri? parameters are read-only
 * values for this composition.
 */
@Composable
internal fun MainHostLayoutContent(
    paddingValues: PaddingValues,
    pagerState: PagerState,
    context: Context,
    overlay: MutableState<OverlayScreen>,
    requestedBehaviorEditRuleId: MutableState<String?>,
    requestedBehaviorEditRuleToken: MutableIntState,
    behaviorEditorFromFilter: MutableState<Boolean>,
    requestedBehaviorCreateFromFilterName: MutableState<String?>,
    requestedBehaviorCreateFromFilterToken: MutableIntState,
    requestedFeedSeedNotificationKey: String?,
    requestedFeedSeedDeviceId: String?,
    requestedFeedSeedToken: Int,
    coroutineScope: CoroutineScope,
    requestedSummaryOriginFilter: MutableState<String?>,
    requestedSummaryOriginFilterToken: MutableIntState,
    selectedNotification: MutableState<NotificationFeedItemUiModel?>,
    developersModeEnabled: MutableState<Boolean>,
    requestedFeedFilterName: MutableState<String?>,
    requestedFeedFilterToken: MutableIntState,
    requestedFeedBehaviorRuleId: MutableState<String?>,
    requestedFeedBehaviorToken: MutableIntState,
    themeKey: MutableState<String>,
    requestedBackupRestoreUri: Uri?,
    requestedBackupRestoreToken: Int
) {
    // Box children draw in declaration order, so the pager is drawn first, then the dim layer,
    // then the detail or overlay screen on top of both.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues),
        contentAlignment = Alignment.TopStart
    ) {
        // A new MainHostPagerContent is built on every recomposition and gets the same pagerState
        // that the overlay screens below receive.
        SwipeToSwitchPager(
            pagerState = pagerState,
            modifier = Modifier.fillMaxSize(),
            content = MainHostPagerContent(
                overlay = overlay,
                requestedBehaviorEditRuleId = requestedBehaviorEditRuleId,
                requestedBehaviorEditRuleToken = requestedBehaviorEditRuleToken,
                behaviorEditorFromFilter = behaviorEditorFromFilter,
                requestedBehaviorCreateFromFilterName = requestedBehaviorCreateFromFilterName,
                requestedBehaviorCreateFromFilterToken = requestedBehaviorCreateFromFilterToken,
                requestedFeedSeedNotificationKey = requestedFeedSeedNotificationKey,
                requestedFeedSeedDeviceId = requestedFeedSeedDeviceId,
                requestedFeedSeedToken = requestedFeedSeedToken,
                coroutineScope = coroutineScope,
                requestedSummaryOriginFilter = requestedSummaryOriginFilter,
                requestedSummaryOriginFilterToken = requestedSummaryOriginFilterToken,
                selectedNotification = selectedNotification,
                pagerState = pagerState,
                developersModeEnabled = developersModeEnabled,
                requestedFeedFilterName = requestedFeedFilterName,
                requestedFeedFilterToken = requestedFeedFilterToken,
                requestedFeedBehaviorRuleId = requestedFeedBehaviorRuleId,
                requestedFeedBehaviorToken = requestedFeedBehaviorToken,
                themeKey = themeKey
            )
        )

        // Both conditions are needed: with a notification selected but developers mode off,
        // detailOpen is false, so an open overlay such as Theme is still shown and no detail
        // appears.
        val detailOpen = selectedNotification.value != null && developersModeEnabled.value
        // Any overlay value other than None counts as open, which is also what turns on the dim
        // layer.
        val overlayOpen = overlay.value != OverlayScreen.None
        // Dim the pager while a detail view or overlay screen is shown on top
        if (detailOpen || overlayOpen) {
            // Because this layer is declared between the pager and the overlay branch, it draws
            // over the pager and under the detail or settings screen, at 30% black.
            Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.3f)))
        }

        when {
            // This branch is tested first, so it wins over an open overlay; overlay.value is left
            // as it is, so once the selection is cleared the same overlay shows again.
            detailOpen -> {
                // detailOpen is true only when this value was non-null, which is what the non-null
                // assertion relies on.
                val notification = selectedNotification.value!!
                // remember has no keys here, so one callback instance is kept for as long as this
                // branch stays in the composition.
                val onDetailDismiss = remember { ClearSelectedNotification(selectedNotification) }
                NotificationDetailScreen(
                    notification = notification,
                    onNavigateBack = onDetailDismiss,
                    pagerState = pagerState,
                    coroutineScope = coroutineScope
                )
            }
            else -> when (overlay.value) {
                OverlayScreen.Retention -> {
                    // The remember key is the holder object, not its value, so the callback is
                    // rebuilt only if the caller passes a different MutableState instance.
                    val onRetentionDismiss = remember(overlay) { CloseOverlay(overlay) }
                    RetentionSettingsScreen(context = context, onNavigateBack = onRetentionDismiss, pagerState = pagerState, coroutineScope = coroutineScope)
                }
                OverlayScreen.Behavior -> {
                    // Keyed on both holders that the callback closes over, so swapping either one
                    // rebuilds it.
                    val onBehaviorDismiss = remember(behaviorEditorFromFilter, overlay) { CloseBehaviorEditor(behaviorEditorFromFilter, overlay) }
                    // Reading .value during composition subscribes this branch to these holders,
                    // and the screen gets plain snapshots rather than the holders themselves.
                    val fromFilter = behaviorEditorFromFilter.value
                    val editRuleId = requestedBehaviorEditRuleId.value
                    val editToken = requestedBehaviorEditRuleToken.intValue
                    val createFilterName = requestedBehaviorCreateFromFilterName.value
                    val createToken = requestedBehaviorCreateFromFilterToken.intValue
                    // The consume callbacks are handed to the screen as
                    // onOpenBehaviorEditorConsumed and onCreateFromFilterConsumed and close over
                    // the request holders; the tokens are passed only as read values.
                    val onEditDismiss = remember(requestedBehaviorEditRuleId) { ClearBehaviorEditRuleId(requestedBehaviorEditRuleId) }
                    val onCreateDismiss = remember(requestedBehaviorCreateFromFilterName) { ClearBehaviorCreateFilterName(requestedBehaviorCreateFromFilterName) }
                    // This callback is not remembered, so a fresh instance is created on every
                    // recomposition of this branch, holding the feed filter holders, the overlay
                    // and the pager state.
                    val onBehaviorSave = FeedFilterSelected(
                        coroutineScope = coroutineScope,
                        behaviorEditorFromFilter = behaviorEditorFromFilter,
                        requestedFeedFilterName = requestedFeedFilterName,
                        requestedFeedFilterToken = requestedFeedFilterToken,
                        overlay = overlay,
                        pagerState = pagerState
                    )
                    // Built like the filter callback above, but with the behavior rule id and its
                    // token instead of the filter name.
                    val onBehaviorFeedSave = FeedBehaviorSelected(
                        coroutineScope = coroutineScope,
                        behaviorEditorFromFilter = behaviorEditorFromFilter,
                        requestedFeedBehaviorRuleId = requestedFeedBehaviorRuleId,
                        requestedFeedBehaviorToken = requestedFeedBehaviorToken,
                        overlay = overlay,
                        pagerState = pagerState
                    )
                    // Both the edit request and the create request, each with its token, go to the
                    // same screen together.
                    BehaviorSettingsScreen(
                        context = context,
                        onNavigateBack = onBehaviorDismiss,
                        editorOnlyFromFilter = fromFilter,
                        openBehaviorEditorRuleId = editRuleId,
                        openBehaviorEditorRuleToken = editToken,
                        createFromFilterPresetName = createFilterName,
                        createFromFilterToken = createToken,
                        onOpenBehaviorEditorConsumed = onEditDismiss,
                        onCreateFromFilterConsumed = onCreateDismiss,
                        onOpenFilterInFeed = onBehaviorSave,
                        onOpenBehaviorInFeed = onBehaviorFeedSave,
                        pagerState = pagerState,
                        coroutineScope = coroutineScope
                    )
                }
                OverlayScreen.Theme -> {
                    val onThemeDismiss = remember(overlay) { DismissOverlay(overlay) }
                    // Remembered without keys, so the callback keeps the themeKey holder it first
                    // received.
                    val onThemeSelect = remember { ThemeChangeAction(themeKey) }
                    ThemeSettingsScreen(context = context, onNavigateBack = onThemeDismiss, onThemeChanged = onThemeSelect, pagerState = pagerState, coroutineScope = coroutineScope)
                }
                OverlayScreen.Language -> {
                    // Like the other overlay branches, the dismiss callback is keyed on the
                    // overlay holder and passed to the screen as onNavigateBack.
                    val onLanguageDismiss = remember(overlay) { ResetOverlay(overlay) }
                    LanguageSettingsScreen(context = context, onNavigateBack = onLanguageDismiss, pagerState = pagerState, coroutineScope = coroutineScope)
                }
                OverlayScreen.About -> {
                    val onAboutDismiss = remember(overlay) { DismissAboutOverlay(overlay) }
                    AboutSettingsScreen(context = context, onNavigateBack = onAboutDismiss, pagerState = pagerState, coroutineScope = coroutineScope)
                }
                OverlayScreen.SubscriptionsDonates -> {
                    val onSubscriptionsDismiss = remember(overlay) { DismissSubscriptionsOverlay(overlay) }
                    SubscriptionsDonatesSettingsScreen(context = context, onNavigateBack = onSubscriptionsDismiss, pagerState = pagerState, coroutineScope = coroutineScope)
                }
                OverlayScreen.Backup -> {
                    val onBackupDismiss = remember(overlay) { DismissBackupOverlay(overlay) }
                    // The restore Uri and its token arrive as plain values, so this screen gets no
                    // callback here to clear them.
                    BackupSettingsScreen(context = context, onNavigateBack = onBackupDismiss, pagerState = pagerState, coroutineScope = coroutineScope, requestedRestoreUri = requestedBackupRestoreUri, requestedRestoreUriToken = requestedBackupRestoreToken)
                }
                OverlayScreen.Linking -> {
                    val onLinkingDismiss = remember(overlay) { DismissLinkingOverlay(overlay) }
                    LinkingSettingsScreen(context = context, onNavigateBack = onLinkingDismiss, pagerState = pagerState, coroutineScope = coroutineScope)
                }
                // As with every settings overlay, the screen also receives pagerState and
                // coroutineScope.
                OverlayScreen.Support -> {
                    val onSupportDismiss = remember(overlay) { DismissSupportOverlay(overlay) }
                    SupportRequestScreen(context = context, onNavigateBack = onSupportDismiss, pagerState = pagerState, coroutineScope = coroutineScope)
                }
                // Nothing is drawn for None, and the dim layer is also skipped, since overlayOpen
                // is false.
                OverlayScreen.None -> Unit
            }
        }
    }
}
