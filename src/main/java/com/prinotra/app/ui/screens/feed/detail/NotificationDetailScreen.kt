/*
 * Shows one feed notification's detail inside a ChildScreen, using the device ID and the feed view
 * model's set of notification keys whose actions can run. A header click changes a counter passed
 * to ChildScreen, and each action tap goes to the view model with the notification key and action
 * label.
 */
package com.prinotra.app.ui.screens.feed.detail

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.compose.runtime.collectAsState
import com.prinotra.app.preferences.DeviceIdProvider
import com.prinotra.app.ui.components.layout.overlay.ChildScreen
import com.prinotra.app.ui.screens.feed.NotificationFeedItemUiModel
import com.prinotra.app.ui.screens.feed.NotificationFeedViewModel
import kotlinx.coroutines.CoroutineScope

@Composable
fun NotificationDetailScreen(
    notification: NotificationFeedItemUiModel,
    onNavigateBack: () -> Unit,
    pagerState: PagerState? = null,
    coroutineScope: CoroutineScope? = null,
) {
    val context = LocalContext.current
    // Keyed on context, so the ID is fetched again only when the context changes, not on every
    // recomposition.
    val deviceId = remember(context) { DeviceIdProvider(context).getOrCreateDeviceId() }
    // Starts at 0, and each header click adds one, so ChildScreen gets a new value every time.
    val scrollToTopTrigger = remember { mutableIntStateOf(0) }

    val feedViewModel: NotificationFeedViewModel = hiltViewModel()
    // Collected as state, so actionsEnabled below is recomputed whenever the key set changes.
    val actionKeys by feedViewModel.activeActionKeys.collectAsState()

    ChildScreen(
        onNavigateBack,
        pagerState,
        coroutineScope,
        1,
        scrollToTopTrigger.intValue,
        modifier = Modifier.fillMaxSize(),
    ) {
        NotificationDetailContent(
            notification = notification,
            deviceId = deviceId,
            onHeaderClick = { scrollToTopTrigger.intValue++ },
            actionsEnabled = notification.notificationKey in actionKeys,
            onExecuteAction = { actionLabel ->
                feedViewModel.executeAction(notification.notificationKey, actionLabel)
            },
        )
    }
}
