package com.prinotra.app.ui.components.layout

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import com.prinotra.app.config.AppProperties
import com.prinotra.app.data.exchange.shared.BrokerApiUnsupportedGrace
import com.prinotra.app.data.exchange.shared.BrokerApiUnsupportedGraceStore
import com.prinotra.app.data.exchange.shared.BrokerApiVersionHolder
import com.prinotra.app.preferences.AnalyticsPreferenceProvider
import com.prinotra.app.ui.analytics.AnalyticsConsentDialog
import com.prinotra.app.ui.components.gestures.rememberSwipeToSwitchPagerState
import com.prinotra.app.ui.screens.feed.NotificationFeedItemUiModel
import com.prinotra.app.ui.screens.feed.NotificationFeedScreen
import com.prinotra.app.ui.screens.home.HomeScreen
import com.prinotra.app.ui.screens.settings.SettingsScreen
import com.prinotra.app.ui.updates.InsistUpdateDialog
import com.prinotra.shared.api.ApiAvailabilityReason
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything the main host needs and passes it unchanged to MainHostBody, so the
 * MutableState fields are shared with the caller rather than copied; writes made below are seen by
 * whoever created them.
 */
internal class MainHostContent(
    private val context: Context,
    private val requestedFeedSeedToken: Int,
    private val requestedBackupRestoreToken: Int,
    private val resolveText: (String, String) -> String,
    private val developersModeEnabled: MutableState<Boolean>,
    private val showAnalyticsConsentDialog: MutableState<Boolean>,
    private val analyticsPrefs: AnalyticsPreferenceProvider,
    private val requestedBackupRestoreUri: Uri?,
    private val requestedFeedSeedNotificationKey: String?,
    private val requestedFeedSeedDeviceId: String?,
    private val themeKey: MutableState<String>
) {
    /**
     * Draws nothing of its own beyond the background surface; all screen content comes from
     * MainHostBody.
     */
    @Composable
    fun Content() {
        // Full-screen surface in the theme's background color hosting the main content.
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // Every constructor value is forwarded one to one; a new parameter added here must
            // also be added to MainHostBody or it never reaches the body.
            MainHostBody(
                context = context,
                requestedFeedSeedToken = requestedFeedSeedToken,
                requestedBackupRestoreToken = requestedBackupRestoreToken,
                resolveText = resolveText,
                developersModeEnabled = developersModeEnabled,
                showAnalyticsConsentDialog = showAnalyticsConsentDialog,
                analyticsPrefs = analyticsPrefs,
                requestedBackupRestoreUri = requestedBackupRestoreUri,
                requestedFeedSeedNotificationKey = requestedFeedSeedNotificationKey,
                requestedFeedSeedDeviceId = requestedFeedSeedDeviceId,
                themeKey = themeKey
            )
        }
    }
}

@Composable
private fun MainHostBody(
    context: Context,
    requestedFeedSeedToken: Int,
    requestedBackupRestoreToken: Int,
    resolveText: (String, String) -> String,
    developersModeEnabled: MutableState<Boolean>,
    showAnalyticsConsentDialog: MutableState<Boolean>,
    analyticsPrefs: AnalyticsPreferenceProvider,
    requestedBackupRestoreUri: Uri?,
    requestedFeedSeedNotificationKey: String?,
    requestedFeedSeedDeviceId: String?,
    themeKey: MutableState<String>,
) {
    // Saveable so the open overlay survives configuration changes; selectedNotification uses plain
    // remember and is lost on recreation.
    val overlay = rememberSaveable(init = OverlayInitializer)
    val selectedNotification = remember { mutableStateOf<NotificationFeedItemUiModel?>(null) }
    val requestedFeedFilterName = rememberSaveable(init = RequestedFeedFilterName)
    // Each request pairs a value with a counter so asking for the same value twice still changes
    // the trigger and is handled again.
    val requestedFeedFilterToken = rememberSaveable(init = RequestedFeedFilterToken)
    val requestedFeedBehaviorRuleId = rememberSaveable(init = FeedBehaviorRuleIdInitializer)
    val requestedFeedBehaviorToken = rememberSaveable(init = RequestedFeedBehaviorToken)
    val requestedSummaryOriginFilter = rememberSaveable(init = RequestedSummaryOriginFilter)
    val requestedSummaryOriginFilterToken = rememberSaveable(init = RequestedSummaryOriginFilterToken)
    val requestedBehaviorEditRuleId = rememberSaveable(init = BehaviorEditRuleIdInitializer)
    val requestedBehaviorEditRuleToken = rememberSaveable(init = BehaviorEditRuleTokenInitializer)
    val requestedBehaviorCreateFromFilterName = rememberSaveable(init = BehaviorCreateFromFilterNameInitializer)
    val requestedBehaviorCreateFromFilterToken = rememberSaveable(init = BehaviorCreateFromFilterTokenInitializer)
    val behaviorEditorFromFilter = rememberSaveable(init = BehaviorEditorFromFilterInitializer)
    // Three pages: page 0 is Home, page 1 the feed and page 2 Settings.
    val pagerState: PagerState = rememberSwipeToSwitchPagerState(pageCount = 3)
    val coroutineScope = rememberCoroutineScope()

    // Broker-API-unsupported insistence: observe the API-version state, persist the first
    // incompatible sighting, and surface the update dialog. See BrokerApiUnsupportedGrace.
    val apiVersionState = BrokerApiVersionHolder.state.collectAsState()
    val apiVersionEnvelope by apiVersionState
    val apiUnsupportedGraceStore = remember(context) { BrokerApiUnsupportedGraceStore(context) }
    val insistUpdateDismissed = rememberSaveable(init = InsistUpdateDismissedThisSessionInitializer)
    // Bump to force a recompute of the grace phase once we record the first-seen instant.
    val graceRefreshToken = remember { mutableIntStateOf(0) }

    // Keyed on the reason alone, so a change in other envelope fields does not re-run this;
    // CONNECTED clears the stored sighting so a later incompatibility starts a fresh grace period.
    // The first run sees the state as the window opens, unblocked before any broker answer, so
    // it leaves a sighting stored at an earlier launch alone.
    val apiVersionEffectRan = remember { mutableStateOf(false) }
    LaunchedEffect(apiVersionEnvelope.unavailabilityReason) {
        val signal = BrokerApiUnsupportedGrace.Signal.fromEnvelope(apiVersionEnvelope)
        when (signal) {
            // Only the first incompatible sighting is persisted, and only that write bumps the
            // token, so repeated incompatible sightings do not trigger needless recomputes.
            BrokerApiUnsupportedGrace.Signal.VERSION_INCOMPATIBLE ->
                recordBrokerApiGraceFirstSeen(apiUnsupportedGraceStore, apiVersionState, graceRefreshToken)
            BrokerApiUnsupportedGrace.Signal.CONNECTED -> if (apiVersionEffectRan.value) {
                // Clearing also bumps the token so the phase is recomputed against an empty store.
                apiUnsupportedGraceStore.clear()
                graceRefreshToken.intValue++
            }
            BrokerApiUnsupportedGrace.Signal.UNKNOWN -> Unit
        }
        apiVersionEffectRan.value = true
    }
    // The store is not observable state, so graceRefreshToken is part of the key to force a
    // re-read of firstSeenAtEpochMs after the effect records or clears it; without it the phase
    // would keep the value read before the write.
    val apiUnsupportedGracePhase = remember(apiVersionEnvelope.unavailabilityReason, apiVersionEnvelope.isSyncBlocked, graceRefreshToken.intValue) {
        // Only VERSION_INCOMPATIBLE reaches evaluate; any other reason, including a still-unknown
        // one, yields Phase.None and hides the dialog.
        if (apiVersionEnvelope.unavailabilityReason != ApiAvailabilityReason.VERSION_INCOMPATIBLE) {
            BrokerApiUnsupportedGrace.Phase.None
        } else {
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
        (apiUnsupportedGracePhase is BrokerApiUnsupportedGrace.Phase.Expired || !insistUpdateDismissed.value)

    // Leaving developer mode drops the selection, which in turn closes an open detail view.
    LaunchedEffect(developersModeEnabled.value) {
        clearNotificationIfDevelopersModeDisabled(developersModeEnabled, selectedNotification)
    }

    // A token of 0 means no deep link was requested; each new token jumps to the feed and closes
    // any detail or overlay so the seeded item can show.
    LaunchedEffect(requestedFeedSeedToken) {
        returnToFeedPage(requestedFeedSeedToken, pagerState, selectedNotification, overlay)
    }

    // Same token rule as the feed seed: a new token opens the Backup overlay, where the restore
    // URI is handled.
    LaunchedEffect(requestedBackupRestoreToken) {
        openBackupOverlay(requestedBackupRestoreToken, selectedNotification, overlay)
    }

    // Every change of page, overlay or selection is reported as a screen view.
    LaunchedEffect(pagerState.currentPage, overlay.value, selectedNotification.value, developersModeEnabled.value) {
        logResolvedScreenView(pagerState, overlay, selectedNotification, developersModeEnabled)
    }

    // Both choices store the answer and close the dialog, so it shows once.
    if (showAnalyticsConsentDialog.value) {
        AnalyticsConsentDialog(
            onAccept = EnableAnalyticsConsentAction(context, analyticsPrefs, showAnalyticsConsentDialog),
            onDecline = DismissAnalyticsConsentAction(analyticsPrefs, showAnalyticsConsentDialog),
            resolveText = resolveText,
        )
    }

    // The top bar is left empty; every screen draws its own header in the body.
    Scaffold(
        topBar = {},
        bottomBar = {
            // The bar hides itself while an overlay or a detail view covers the pages.
            MainHostNavBarContent(pagerState, selectedNotification, developersModeEnabled, overlay, coroutineScope)()
        }
    ) { innerPadding ->
        MainHostLayoutContent(
            paddingValues = innerPadding,
            pagerState = pagerState,
            context = context,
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
            developersModeEnabled = developersModeEnabled,
            requestedFeedFilterName = requestedFeedFilterName,
            requestedFeedFilterToken = requestedFeedFilterToken,
            requestedFeedBehaviorRuleId = requestedFeedBehaviorRuleId,
            requestedFeedBehaviorToken = requestedFeedBehaviorToken,
            themeKey = themeKey,
            requestedBackupRestoreUri = requestedBackupRestoreUri,
            requestedBackupRestoreToken = requestedBackupRestoreToken,
        )
    }

    // The update dialog is drawn outside the Scaffold, so it is available on every Main Host page.
    if (showInsistUpdateDialog) {
        // Dismissal only sets insistUpdateDismissed, which hides in-grace phases; an Expired phase
        // shows the dialog again regardless.
        InsistUpdateDialog(
            phase = apiUnsupportedGracePhase,
            downloadUrl = AppProperties.Site.DOWNLOAD_PAGE_URL,
            onUpdateLater = InsistDismissAction(insistUpdateDismissed),
            resolveText = resolveText,
        )
    }
}

/**
 * Returns a page renderer for a pager; every callback writes shared state hoisted by the caller,
 * so this function holds no state of its own.
 */
@Suppress("FunctionName")
@Composable
internal fun MainHostPagerContent(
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
                // Each shortcut sets its origin filter and bumps its token, closes any selection
                // and overlay, then scrolls to the feed.
                HomeScreen(
                    ClearSummaryFilterAction(coroutineScope, requestedSummaryOriginFilter, requestedSummaryOriginFilterToken, selectedNotification, overlay, pagerState),
                    ExternalSummaryFilterAction(coroutineScope, requestedSummaryOriginFilter, requestedSummaryOriginFilterToken, selectedNotification, overlay, pagerState),
                    LocalSummaryFilterAction(coroutineScope, requestedSummaryOriginFilter, requestedSummaryOriginFilterToken, selectedNotification, overlay, pagerState),
                    onOpenSettings = { coroutineScope.launch { pagerState.animateScrollToPage(2) } }
                )
            }

            // The feed reads each request as a value plus a token; equal values with a new token
            // still count as a new request.
            1 -> {
                NotificationFeedScreen(
                    // Detail selection is ignored unless developer mode is on, while
                    // onOpenSourceNotification below only refreshes a selection already shown.
                    onOpenDetail = SelectNotificationCallback(developersModeEnabled, selectedNotification),
                    onOpenBehaviorEditor = OpenBehaviorEditorCallback(requestedBehaviorEditRuleId, requestedBehaviorEditRuleToken, behaviorEditorFromFilter, overlay),
                    onOpenBehaviorEditorForFilter = CreateBehaviorFromFilterCallback(requestedBehaviorCreateFromFilterName, requestedBehaviorCreateFromFilterToken, behaviorEditorFromFilter, overlay),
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
                    onOpenSourceNotification = ToggleSelectedNotificationCallback(selectedNotification)
                )
            }

            // Most settings entries only switch the overlay.
            2 -> {
                // onOpenBehavior clears both the edit rule id and the filter name without bumping
                // either token, and marks the editor as not opened from a filter.
                SettingsScreen(
                    themeMode = themeKey.value,
                    onOpenRetention = OpenRetentionOverlayAction(overlay),
                    onOpenBehavior = ShowBehaviorOverlayAction(requestedBehaviorEditRuleId, requestedBehaviorCreateFromFilterName, behaviorEditorFromFilter, overlay),
                    onOpenTheme = ShowThemeOverlayAction(overlay),
                    onOpenLanguage = ShowLanguageOverlayAction(overlay),
                    onOpenAbout = ShowAboutOverlayAction(overlay),
                    onOpenSubscriptionsDonates = ShowSubscriptionsOverlayAction(overlay),
                    onOpenLinking = ShowLinkingOverlayAction(overlay),
                    onOpenBackup = ShowBackupOverlayAction(overlay),
                    onOpenSupport = OpenSupportOverlayAction(overlay)
                )
            }
        }
    }
}
