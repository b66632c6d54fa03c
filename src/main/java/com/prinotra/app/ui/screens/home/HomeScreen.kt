/*
 * Builds the home page as a scrolling column of cards whose labels come from the language
 * repository, each falling back to built-in English when the lookup is blank. The listener state
 * is read from NotificationFeedAccess on first composition and again on every resume, and it
 * decides between a plain status card and a card that opens the system listener settings. The
 * other cards and the final button only forward taps to the navigation callbacks the caller passes
 * in. HomeShortcut gives every shortcut the same card-with-one-button shape.
 */
package com.prinotra.app.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.prinotra.app.background.listeners.notificationfeed.NotificationFeedAccess
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.preferences.LocalSelectedLocaleCode
import com.prinotra.app.preferences.LocalTranslationContentVersion
import com.prinotra.app.ui.components.cards.BaseInfoCard
import com.prinotra.app.ui.components.controls.AppButton
import com.prinotra.app.ui.components.controls.AppButtonVariant
import com.prinotra.app.ui.components.controls.AppText

/**
 * Page 0: the listener's state (with an opener for its system settings while it is off),
 * shortcuts into the feed filtered by where the notifications come from (the app's own, linked
 * devices, this device) and an opener for the Settings page.
 */
@Composable
fun HomeScreen(
    onOpenNotiCleanSummary: () -> Unit,
    onOpenExternalSummary: () -> Unit,
    onOpenLocalSummary: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val context = LocalContext.current
    val selectedLocaleCode = LocalSelectedLocaleCode.current
    val translationContentVersion = LocalTranslationContentVersion.current
    // Keyed on context, so one repository serves every recomposition of the same screen.
    val languageRepository = remember(context) { LanguageRepository(context) }
    // The translation version is not read inside the lambda, but as a key it rebuilds the lambda
    // when translations reload, so labels recompute without a locale change. A blank lookup, such
    // as a missing key, yields the fallback.
    val resolveText = remember(languageRepository, selectedLocaleCode, translationContentVersion) {
        { key: String, fallback: String ->
            languageRepository.resolveGuiText(key, selectedLocaleCode).ifBlank { fallback }
        }
    }
    // Read again each time the window comes back, e.g. from the system's listener settings.
    var listenerEnabled by remember { mutableStateOf(NotificationFeedAccess.isNotificationListenerEnabled(context)) }
    // Assigning the state here recomposes the column, which swaps the status card for the settings
    // shortcut or back.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        listenerEnabled = NotificationFeedAccess.isNotificationListenerEnabled(context)
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AppText(resolveText("app.home.title", "Noti Clean"), style = MaterialTheme.typography.headlineSmall)
        if (listenerEnabled) {
            // The content is empty, so the card carries only its title.
            BaseInfoCard(title = resolveText("app.home.listener.enabled.title", "Interception enabled")) {}
        } else {
            HomeShortcut(
                title = resolveText("app.home.listener.disabled.title", "Listener disabled"),
                action = resolveText("app.home.listener.open_settings", "Open listener settings"),
                onClick = { NotificationFeedAccess.openNotificationListenerSettings(context) },
            )
        }
        // The shortcuts appear in this order: this device, linked devices, then the app's own
        // notifications. Each one only calls its callback.
        HomeShortcut(
            title = resolveText("app.home.summary.local.title", "On this device"),
            action = resolveText("app.home.summary.local.open", "Show notifications of this device"),
            onClick = onOpenLocalSummary,
        )
        HomeShortcut(
            title = resolveText("app.home.summary.external.title", "From linked devices"),
            action = resolveText("app.home.summary.external.open", "Show notifications of linked devices"),
            onClick = onOpenExternalSummary,
        )
        HomeShortcut(
            title = resolveText("app.home.summary.noti_clean.title", "From Noti Clean"),
            action = resolveText("app.home.summary.noti_clean.open", "Show notifications of Noti Clean"),
            onClick = onOpenNotiCleanSummary,
        )
        AppButton(
            text = resolveText("app.home.open_settings", "Settings"),
            onClick = onOpenSettings,
            modifier = Modifier.fillMaxWidth(),
            variant = AppButtonVariant.Filled,
        )
    }
}

/**
 * Shared card layout of a title and one action button, with the click passed straight through.
 */
@Composable
private fun HomeShortcut(title: String, action: String, onClick: () -> Unit) {
    BaseInfoCard(title = title) {
        AppButton(text = action, onClick = onClick)
    }
}
