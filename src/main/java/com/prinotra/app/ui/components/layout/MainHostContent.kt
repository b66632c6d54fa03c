package com.prinotra.app.ui.components.layout

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.prinotra.app.ui.screens.feed.NotificationFeedItemUiModel
import com.prinotra.app.ui.screens.feed.NotificationFeedScreen
import com.prinotra.app.ui.screens.home.HomeScreen
import com.prinotra.app.ui.screens.settings.SettingsScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns a page renderer for a pager; every callback writes shared state hoisted by the caller,
 * so this function holds no state of its own.
 */
@Suppress("FunctionName")
@Composable
internal fun MainHostContent(
    overlay: MutableState<OverlayScreen>,
    coroutineScope: CoroutineScope,
    pagerState: PagerState,
    selectedNotification: MutableState<NotificationFeedItemUiModel?>,
    requestedFeedFilterName: MutableState<String?>,
    requestedFeedFilterToken: MutableIntState,
    requestedFeedBehaviorRuleId: MutableState<String?>,
    requestedFeedBehaviorToken: MutableIntState,
    requestedFeedSeedNotificationKey: String?,
    requestedFeedSeedDeviceId: String?,
    requestedFeedSeedToken: Int,
    requestedSummaryOriginFilter: MutableState<String?>,
    requestedSummaryOriginFilterToken: MutableIntState,
    requestedBehaviorEditRuleId: MutableState<String?>,
    requestedBehaviorEditRuleToken: MutableIntState,
    behaviorEditorFromFilter: MutableState<Boolean>,
    requestedBehaviorCreateFromFilterName: MutableState<String?>,
    requestedBehaviorCreateFromFilterToken: MutableIntState,
    developersModeEnabled: MutableState<Boolean>,
    themeKey: MutableState<String>
): @Composable (Int) -> Unit {
    // Pages outside 0..2 render nothing.
    return { page ->
        when (page) {
            0 -> {
                HomeScreen(
                    {
                        // Clearing the origin filter and bumping its token makes the feed drop any
                        // earlier summary filter, even when the value was already null.
                        requestedSummaryOriginFilter.value = null
                        // The token increment is what signals a fresh request; the value alone
                        // cannot, since null repeated is not a change.
                        requestedSummaryOriginFilterToken.intValue++
                        selectedNotification.value = null
                        // Overlays are closed before scrolling so the feed page is visible when
                        // the animation ends.
                        overlay.value = OverlayScreen.None
                        // animateScrollToPage suspends, so it runs in the caller's scope rather
                        // than in the click handler.
                        coroutineScope.launch { pagerState.animateScrollToPage(1) }
                    },
                    {
                        requestedSummaryOriginFilter.value = null
                        requestedSummaryOriginFilterToken.intValue++
                        selectedNotification.value = null
                        overlay.value = OverlayScreen.None
                        coroutineScope.launch { pagerState.animateScrollToPage(1) }
                    },
                    {
                        requestedSummaryOriginFilter.value = null
                        requestedSummaryOriginFilterToken.intValue++
                        selectedNotification.value = null
                        overlay.value = OverlayScreen.None
                        coroutineScope.launch { pagerState.animateScrollToPage(1) }
                    },
                    onOpenSettings = { overlay.value = OverlayScreen.Settings }
                )
            }

            // The feed reads each request as a value plus a token; equal values with a new token
            // still count as a new request.
            1 -> {
                NotificationFeedScreen(
                    onOpenDetail = { notification ->
                        if (developersModeEnabled.value) {
                            // Detail selection is ignored unless developer mode is on, while
                            // onOpenSourceNotification below selects without that check.
                            selectedNotification.value = notification
                        }
                    },
                    onOpenBehaviorEditor = { ruleId ->
                        requestedBehaviorEditRuleId.value = ruleId
                        requestedBehaviorEditRuleToken.intValue++
                        behaviorEditorFromFilter.value = false
                        overlay.value = OverlayScreen.BehaviorEditor
                    },
                    onOpenBehaviorEditorForFilter = { filterName ->
                        requestedBehaviorCreateFromFilterName.value = filterName
                        requestedBehaviorCreateFromFilterToken.intValue++
                        behaviorEditorFromFilter.value = true
                        overlay.value = OverlayScreen.BehaviorEditor
                    },
                    selectedNotificationId = selectedNotification.value?.id,
                    requestedAppNameQuery = requestedFeedFilterName.value,
                    requestedAppNameToken = requestedFeedFilterToken.intValue,
                    requestedBehaviorRuleId = requestedFeedBehaviorRuleId.value,
                    requestedBehaviorToken = requestedFeedBehaviorToken.intValue,
                    requestedSeedNotificationKey = requestedFeedSeedNotificationKey,
                    requestedSeedDeviceId = requestedFeedSeedDeviceId,
                    requestedSeedToken = requestedFeedSeedToken,
                    requestedSummaryOriginFilter = requestedSummaryOriginFilter.value,
                    requestedSummaryOriginToken = requestedSummaryOriginFilterToken.intValue,
                    onOpenSourceNotification = { notification -> selectedNotification.value = notification }
                )
            }

            // Most settings entries only switch the overlay.
            2 -> {
                // onOpenBehavior clears both the edit rule id and the filter name without bumping
                // either token, and marks the editor as not opened from a filter.
                SettingsScreen(
                    themeMode = themeKey.value,
                    onOpenAppearance = { overlay.value = OverlayScreen.AppearanceSettings },
                    onOpenBehavior = {
                        requestedBehaviorEditRuleId.value = null
                        requestedBehaviorCreateFromFilterName.value = null
                        behaviorEditorFromFilter.value = false
                        overlay.value = OverlayScreen.BehaviorEditor
                    },
                    onOpenAssistant = { overlay.value = OverlayScreen.AssistantSettings },
                    onOpenAlwaysOnScreen = { overlay.value = OverlayScreen.AlwaysOnScreen },
                    onOpenTrustedDevices = { overlay.value = OverlayScreen.TrustedDevices },
                    onOpenLabels = { overlay.value = OverlayScreen.Labels },
                    onOpenAlwaysOnAdvanced = { overlay.value = OverlayScreen.AlwaysOnAdvanced },
                    onOpenAdvanced = { overlay.value = OverlayScreen.Advanced }
                )
            }
        }
    }
}
