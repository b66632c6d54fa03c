/*
 * Builds the main host screen. It holds the navigation state (the open overlay screen, the
 * selected feed item, and value/token request pairs), resets that state when the caller sends
 * positive seed or restore tokens, and passes all of it to MainHostMotionBody along with callbacks
 * that rewrite overlayScreen. In parallel it watches the broker API version state, persists or
 * clears the first incompatible sighting, and derives a grace phase that decides whether
 * InsistUpdateDialog is drawn. The bottom bar is picked from developer mode, the pager page, the
 * overlay and the selection. The analytics consent dialog is driven entirely by the caller's flag.
 */
package com.prinotra.app.ui.components.layout

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.prinotra.app.config.AppProperties
import com.prinotra.app.data.exchange.shared.BrokerApiUnsupportedGrace
import com.prinotra.app.data.exchange.shared.BrokerApiUnsupportedGraceStore
import com.prinotra.app.data.exchange.shared.BrokerApiVersionHolder
import com.prinotra.app.preferences.AnalyticsPreferenceProvider
import com.prinotra.app.ui.analytics.AnalyticsConsentDialog
import com.prinotra.app.ui.components.gestures.rememberSwipeToSwitchPagerState
import com.prinotra.app.ui.screens.feed.NotificationFeedItemUiModel
import com.prinotra.app.ui.updates.InsistUpdateDialog
import com.prinotra.shared.api.ApiAvailabilityReason
import java.time.ZoneId
import kotlinx.coroutines.launch

/**
 * The two Int tokens act as triggers: the effects below run whenever a token changes, and they
 * ignore values of zero or less. The seed notification key and device id are passed down as null
 * when blank. The MutableState parameters are written from here as well as read: developer mode,
 * the consent flag and the theme key all belong to the caller.
 */
@Composable
internal fun MainHostContent(
    context: Context,
    requestedFeedSeedToken: Int,
    requestedBackupRestoreToken: Int,
    resolveText: (String, String) -> String,
    developersModeEnabled: MutableState<Boolean>,
    showAnalyticsConsentDialog: MutableState<Boolean>,
    analyticsPrefs: AnalyticsPreferenceProvider,
    requestedBackupRestoreUri: Uri?,
    requestedFeedSeedNotificationKey: String,
    requestedFeedSeedDeviceId: String,
    themeKey: MutableState<String>,
) {
    // A null overlay means no overlay is open and only the pager content is shown. This is
    // rememberSaveable, so the open overlay is restored after recreation.
    var overlayScreen by rememberSaveable { mutableStateOf<OverlayScreen?>(null) }
    // Plain remember, unlike the saveable state around it, so the selection comes back as null
    // after recreation while overlayScreen is restored.
    var selectedFeedItem by remember { mutableStateOf<NotificationFeedItemUiModel?>(null) }
    var requestedFeedFilterName by rememberSaveable { mutableStateOf<String?>(null) }
    var requestedFeedFilterToken by rememberSaveable { mutableIntStateOf(0) }
    var requestedFeedBehaviorRuleId by rememberSaveable { mutableStateOf<String?>(null) }
    var requestedFeedBehaviorToken by rememberSaveable { mutableIntStateOf(0) }
    // The value and its token are written together in onOpenRequestedSummaryOriginFilter.
    // Incrementing the token makes a repeated request with the same origin key still reach
    // MainHostMotionBody as a new trigger instance. The other value/token pairs here follow the
    // same shape.
    var requestedSummaryOriginFilter by rememberSaveable { mutableStateOf<String?>(null) }
    var requestedSummaryOriginFilterToken by rememberSaveable { mutableIntStateOf(0) }
    var requestedBehaviorEditRuleId by rememberSaveable { mutableStateOf<String?>(null) }
    var requestedBehaviorEditRuleToken by rememberSaveable { mutableIntStateOf(0) }
    var requestedBehaviorCreateFromFilterName by rememberSaveable { mutableStateOf<String?>(null) }
    var requestedBehaviorCreateFromFilterToken by rememberSaveable { mutableIntStateOf(0) }
    // True only while the rule editor was opened through onOpenBehaviorFilter.
    // onExitBehaviorEditor reads it to choose between closing the overlay and returning to the
    // rule list.
    var behaviorEditorFromFilter by rememberSaveable { mutableStateOf(false) }
    // Three pages. The code below treats page 0 as the feed. The non-developer toggle treats any
    // other page as the summary and jumps between 0 and 2.
    val pagerState: PagerState = rememberSwipeToSwitchPagerState(pageCount = 3)
    val coroutineScope = rememberCoroutineScope()

    // Broker-API-unsupported insistence: observe the API-version state, persist the first
    // incompatible sighting, and surface the update dialog. See BrokerApiUnsupportedGrace.
    val apiVersionEnvelope by BrokerApiVersionHolder.state.collectAsState()
    // Keyed on context, so a new store is created only if the Context instance changes.
    val apiUnsupportedGraceStore = remember(context) { BrokerApiUnsupportedGraceStore(context) }
    // Saveable, so a dismissal survives recreation. It only suppresses phases other than Expired.
    var insistUpdateDismissed by rememberSaveable { mutableStateOf(false) }
    // Bump to force a recompute of the grace phase once we record the first-seen instant.
    val graceRefreshToken = remember { mutableIntStateOf(0) }

    // Keyed on the unavailability reason alone, so changes to other envelope fields do not rerun
    // this effect.
    LaunchedEffect(apiVersionEnvelope.unavailabilityReason) {
        val signal = BrokerApiUnsupportedGrace.Signal.fromEnvelope(apiVersionEnvelope)
        when (signal) {
            BrokerApiUnsupportedGrace.Signal.VERSION_INCOMPATIBLE -> {
                // Only the first incompatible sighting may be persisted; subsequent calls are no-ops.
                val recorded = apiUnsupportedGraceStore.recordFirstSeenIfAbsent(System.currentTimeMillis())
                if (recorded) {
                    // The phase below is remembered with this token as a key. Without the
                    // increment it would keep the value computed before firstSeenAtEpochMs was
                    // written, because the reason key has not changed.
                    graceRefreshToken.intValue++
                }
            }
            BrokerApiUnsupportedGrace.Signal.CONNECTED -> {
                // Clearing on a connected signal means a later incompatibility records a fresh
                // first-seen instant. The increment makes the phase recompute against the emptied
                // store.
                apiUnsupportedGraceStore.clear()
                graceRefreshToken.intValue++
            }
            BrokerApiUnsupportedGrace.Signal.UNKNOWN -> Unit
        }
    }
    // Recomputed only when one of the three keys changes. Elapsed time alone does not move the
    // phase forward until a recomposition changes a key.
    val apiUnsupportedGracePhase = remember(apiVersionEnvelope.unavailabilityReason, apiVersionEnvelope.isSyncBlocked, graceRefreshToken.intValue) {
        // Any reason other than VERSION_INCOMPATIBLE yields None, which hides the dialog
        // regardless of what the store holds.
        if (apiVersionEnvelope.unavailabilityReason != ApiAvailabilityReason.VERSION_INCOMPATIBLE) {
            BrokerApiUnsupportedGrace.Phase.None
        } else {
            // The stored first-seen time and the current time are evaluated in the device's
            // default time zone.
            BrokerApiUnsupportedGrace.evaluate(
                apiUnsupportedGraceStore.firstSeenAtEpochMs,
                System.currentTimeMillis(),
                ZoneId.systemDefault(),
                10,
            )
        }
    }
    // An expired grace always prompts, even if a dialog was dismissed earlier in the session;
    // explicit dismissal only hides the in-grace prompts.
    val showInsistUpdateDialog = apiUnsupportedGracePhase !is BrokerApiUnsupportedGrace.Phase.None &&
        (apiUnsupportedGracePhase is BrokerApiUnsupportedGrace.Phase.Expired || !insistUpdateDismissed)

    // Leaving developer mode drops the selection, and the effect below then closes any open detail
    // overlay.
    LaunchedEffect(developersModeEnabled.value) {
        if (!developersModeEnabled.value) {
            selectedFeedItem = null
        }
    }

    // Example: in developer mode with OPAQUE_DETAIL_SCREEN open and an item selected, swiping to
    // page 1 reruns this effect. The early return is skipped, and the second check clears the
    // overlay because the page is not 0.
    LaunchedEffect(pagerState.currentPage, overlayScreen, selectedFeedItem?.id, developersModeEnabled.value) {
        if (developersModeEnabled.value && overlayScreen == null && pagerState.currentPage == 0 && selectedFeedItem != null) {
            // In developer Pager Mode, the feed is an always-mounted base layer, so a selected
            // detail must stay visible only while the feed page itself is content.
            return@LaunchedEffect
        }
        // Only OPAQUE_DETAIL_SCREEN is closed here. Settings, behavior and other overlays are left
        // as they are.
        if (
            overlayScreen == OverlayScreen.OPAQUE_DETAIL_SCREEN &&
            (!developersModeEnabled.value || pagerState.currentPage != 0 || selectedFeedItem == null)
        ) {
            overlayScreen = null
        }
    }

    // The non-positive guard keeps an initial token of 0 from resetting navigation. A positive
    // token returns to the feed page with no selection or overlay. The deep-link key, device id
    // and token are forwarded to MainHostMotionBody below.
    LaunchedEffect(requestedFeedSeedToken) {
        if (requestedFeedSeedToken <= 0) return@LaunchedEffect
        pagerState.scrollToPage(0)
        selectedFeedItem = null
        overlayScreen = null
    }

    // A positive token clears the selection and opens the server overlay. The URI and token are
    // forwarded to MainHostMotionBody, which receives the restore request.
    LaunchedEffect(requestedBackupRestoreToken) {
        if (requestedBackupRestoreToken <= 0) return@LaunchedEffect
        selectedFeedItem = null
        overlayScreen = OverlayScreen.SERVER_SCREEN
    }

    // Both choices persist the analytics setting before clearing the caller's flag, which removes
    // the dialog on the next composition.
    if (showAnalyticsConsentDialog.value) {
        AnalyticsConsentDialog(
            onEnable = {
                analyticsPrefs.setAnalyticsEnabled(true)
                showAnalyticsConsentDialog.value = false
            },
            onDecline = {
                analyticsPrefs.setAnalyticsEnabled(false)
                showAnalyticsConsentDialog.value = false
            },
            resolveText = resolveText,
        )
    }

    Scaffold(
        topBar = {},
        bottomBar = {
            // The bar shows only while the feed base page is on display: with no overlay open,
            // or in developer mode while a feed item is selected on the first page.
            val feedDetailBasePageOnDisplay =
                overlayScreen == null || (
                    developersModeEnabled.value &&
                        pagerState.currentPage == 0 &&
                        selectedFeedItem != null
                )
            when {
                // Example: outside developer mode with a settings overlay open, the flag is false,
                // so no bar is drawn.
                !feedDetailBasePageOnDisplay -> Unit
                // In developer mode, every page other than the feed goes without a bottom bar.
                developersModeEnabled.value && pagerState.currentPage != 0 -> Unit
                // Reached in developer mode on page 0, either with no overlay or with an item
                // selected. Tapping a pill animates the pager to the chosen page.
                developersModeEnabled.value -> BottomPillBar(currentPage = pagerState.currentPage) { targetPage ->
                    coroutineScope.launch { pagerState.animateScrollToPage(targetPage) }
                }
                else -> TogglePillBar(
                    showingSummary = pagerState.currentPage != 0,
                    feedBadgeCount = 0,
                    triggerBadgeCount = 0,
                    onToggle = {
                        val target = if (pagerState.currentPage == 0) 2 else 0
                        coroutineScope.launch { pagerState.animateScrollToPage(target) }
                    },
                )
            }
        }
    ) { innerPadding ->
        MainHostMotionBody(
            contentPadding = innerPadding,
            developersModeEnabled = developersModeEnabled.value,
            pagerState = pagerState,
            selectedFeedItem = selectedFeedItem,
            overlayScreen = overlayScreen,
            onMessageSelectedChange = { selectedFeedItem = it },
            onRequestedFeedFilterTrigger = requestedFeedFilterName?.let { filterName ->
                RequestedFeedFilterTrigger(
                    filterName = filterName,
                    token = requestedFeedFilterToken,
                )
            },
            onRequestedBehaviorRuleTrigger = requestedFeedBehaviorRuleId?.let { requestedRuleId ->
                RequestedBehaviorRuleTrigger(
                    ruleId = requestedRuleId,
                    token = requestedFeedBehaviorToken,
                )
            },
            onRequestedSummaryOriginFilterTrigger = requestedSummaryOriginFilter?.let { originKey ->
                RequestedSummaryOriginFilterTrigger(
                    originKey = originKey,
                    token = requestedSummaryOriginFilterToken,
                )
            },
            onRequestedBehaviorEditTrigger = requestedBehaviorEditRuleId?.let { ruleId ->
                RequestedBehaviorEditTrigger(
                    ruleId = ruleId,
                    token = requestedBehaviorEditRuleToken,
                )
            },
            onRequestedBehaviorCreateFromFilterTrigger = requestedBehaviorCreateFromFilterName?.let { filterName ->
                RequestedBehaviorCreateFromFilterTrigger(
                    filterName = filterName,
                    token = requestedBehaviorCreateFromFilterToken,
                )
            },
            requestedBackupRestoreUri = requestedBackupRestoreUri,
            requestedBackupRestoreToken = requestedBackupRestoreToken,
            pendingDeepLinkedMessageKey = requestedFeedSeedNotificationKey.ifBlank { null },
            pendingDeepLinkedDeviceId = requestedFeedSeedDeviceId.ifBlank { null },
            pendingDeepLinkedMessageToken = requestedFeedSeedToken,
            behaviorEditorFromFilter = behaviorEditorFromFilter,
            onExitBehaviorEditor = {
                if (behaviorEditorFromFilter) {
                    // The editor was entered from filter management, so exiting closes everything
                    // rather than showing the rule list. The flag is reset so the next editor
                    // entry starts from false.
                    behaviorEditorFromFilter = false
                    overlayScreen = null
                } else {
                    // For edits and new rules, exiting the editor returns to the behavior rule
                    // list overlay.
                    overlayScreen = OverlayScreen.BEHAVIOR_HUB_RULE_LIST
                }
            },
            onOpenBehavior = {
                overlayScreen = OverlayScreen.BEHAVIOR_HUB_RULE_LIST
            },
            onOpenSettings = {
                overlayScreen = OverlayScreen.SETTINGS_TOP_LEVEL
            },
            onOpenFilterManagement = {
                overlayScreen = OverlayScreen.FILTER_MANAGEMENT
            },
            onOpenRequestedSummaryOriginFilter = { originKey ->
                requestedSummaryOriginFilter = originKey
                requestedSummaryOriginFilterToken += 1
            },
            appliedThemeKey = themeKey.value,
            onOpenSettingsTopLevel = {
                overlayScreen = null
            },
            onOpenSettingsAppearance = {
                overlayScreen = OverlayScreen.SETTINGS_APPEARANCE
            },
            onOpenSettingsThemes = {
                overlayScreen = OverlayScreen.SETTINGS_THEMES
            },
            onOpenSettingsGeneral = {
                overlayScreen = OverlayScreen.SETTINGS_GENERAL
            },
            onOpenSettingsServer = {
                overlayScreen = OverlayScreen.SETTINGS_SERVER
            },
            onOpenSettingsAdvanced = {
                overlayScreen = OverlayScreen.SETTINGS_ADVANCED
            },
            onOpenSettingsAppMessages = {
                overlayScreen = OverlayScreen.DIAGNOSTIC_LOGS
            },
            onOpenSettingsDeveloper = {
                developersModeEnabled.value = true
                overlayScreen = null
            },
            onOpenSettingsLicenses = {
                overlayScreen = OverlayScreen.SETTINGS_LICENSES
            },
            onExitSettingsVisualPicker = {
                overlayScreen = OverlayScreen.SETTINGS_APPEARANCE
            },
            onExitSettingsForm = {
                overlayScreen = OverlayScreen.SETTINGS_TOP_LEVEL
            },
            onExitFilterManagement = {
                overlayScreen = null
            },
            onOpenBehaviorFilter = { filterName ->
                behaviorEditorFromFilter = true
                requestedBehaviorCreateFromFilterName = filterName
                requestedBehaviorCreateFromFilterToken += 1
                overlayScreen = OverlayScreen.BEHAVIOR_HUB_RULE_EDITOR
            },
            onOpenBehaviorRule = { ruleId ->
                requestedBehaviorEditRuleId = ruleId
                requestedBehaviorEditRuleToken += 1
                overlayScreen = OverlayScreen.BEHAVIOR_HUB_RULE_EDITOR
            },
            onCreatePendingBehaviorRule = {
                overlayScreen = OverlayScreen.BEHAVIOR_HUB_RULE_EDITOR
            },
            onExitRuleList = {
                overlayScreen = OverlayScreen.BEHAVIOR_HUB_TOP_LEVEL
            },
            onExitBehaviorHub = {
                overlayScreen = null
            },
        )
    }

    // The update dialog is drawn outside the Scaffold, so it is available on every Main Host page.
    if (showInsistUpdateDialog) {
        // Choosing update-later sets the saveable dismissal flag. That hides the dialog in every
        // phase except Expired.
        InsistUpdateDialog(
            phase = apiUnsupportedGracePhase,
            downloadUrl = AppProperties.Site.DOWNLOAD_PAGE_URL,
            onUpdateLater = { insistUpdateDismissed = true },
            resolveText = resolveText,
        )
    }
}
