/*
 * MainHost reads the locale, its font scale rate, the translation content version, developers mode
 * and the analytics consent prompt flag from preference providers into Compose state. It keeps
 * that state current through change listeners registered in a DisposableEffect. It then exposes
 * the state to descendants through composition locals and AppTheme before handing control to
 * MainHostContent. resolveText is rebuilt whenever the locale or translation version changes, so
 * text lookups follow the current language. resolveAnalyticsScreen turns the visible page or
 * overlay into the screen name sent to analytics.
 */
package com.prinotra.app.ui.components.layout

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.preferences.AnalyticsPreferenceProvider
import com.prinotra.app.preferences.DevelopersModePreferenceProvider
import com.prinotra.app.preferences.LocalDevelopersModeEnabled
import com.prinotra.app.preferences.LocalLocaleFontScaleRate
import com.prinotra.app.preferences.LocalSelectedLocaleCode
import com.prinotra.app.preferences.LocalTranslationContentVersion
import com.prinotra.app.preferences.LocalePreferenceProvider
import com.prinotra.app.theme.AppTheme
import com.prinotra.app.theme.ThemeManager
import com.prinotra.app.ui.screens.feed.NotificationFeedItemUiModel

/**
 * The feed seed and backup restore requests, together with their Int tokens, are not read here;
 * they are only forwarded unchanged to MainHostContent.
 */
@Composable
fun MainHost(
    requestedFeedSeedNotificationKey: String? = null,
    requestedFeedSeedDeviceId: String? = null,
    requestedFeedSeedToken: Int = 0,
    requestedBackupRestoreUri: Uri? = null,
    requestedBackupRestoreToken: Int = 0
) {
    val context = LocalContext.current
    // The providers are keyed on context, so a new context builds new providers. The state holders
    // below use remember without keys, so their initial values are read once, and later changes
    // reach them only through the listeners.
    val preferenceProvider = remember(context) { LocalePreferenceProvider(context) }
    val developersModePreferenceProvider = remember(context) { DevelopersModePreferenceProvider(context) }
    val analyticsPreferenceProvider = remember(context) { AnalyticsPreferenceProvider(context) }
    val languageRepository = remember(context) { LanguageRepository(context) }
    val selectedLocaleCodeState = remember { mutableStateOf(preferenceProvider.getSelectedLocaleCode()) }
    val selectedLocaleCode by selectedLocaleCodeState
    val developersModeEnabledState = remember { mutableStateOf(developersModePreferenceProvider.isEnabled()) }
    var developersModeEnabled by developersModeEnabledState
    // The locale code is read again from the provider here, so the initial rate belongs to
    // whatever locale is stored at that moment.
    val fontScaleRateState = remember { mutableStateOf(preferenceProvider.getFontScaleRate(preferenceProvider.getSelectedLocaleCode())) }
    val fontScaleRate by fontScaleRateState
    val translationContentVersionState = remember { mutableIntStateOf(preferenceProvider.getTranslationContentVersion()) }
    val translationContentVersion by translationContentVersionState
    // Because rememberSaveable restores the saved value after recreation, the preference is
    // consulted only when no saved state exists.
    val showAnalyticsConsentDialogState = rememberSaveable { mutableStateOf(analyticsPreferenceProvider.shouldShowConsentPrompt()) }
    // Rebuilt when the locale or the translated content changes so callers pick up fresh texts.
    val resolveText: (String, String) -> String = remember(languageRepository, selectedLocaleCode, translationContentVersion) {
        { key, fallback ->
            languageRepository.resolveGuiText(key, selectedLocaleCode).ifBlank { fallback }
        }
    }

    // If the providers change, the effect disposes the old listeners and registers new ones
    // against the new providers, while the same state holders are kept.
    DisposableEffect(preferenceProvider, developersModePreferenceProvider) {
        // The locale listener reads the rate for the new locale, so the font scale always follows
        // it; the font scale listener only takes rates stored for the selected locale.
        // Every listener registered here is removed by MainHostListenersDisposable; a new listener
        // must be paired with its unregister call or it outlives this composable.
        MainHostListenersDisposable(
            preferenceProvider,
            preferenceProvider.registerSelectedLocaleChangeListener(
                LocaleChangeListener(preferenceProvider, selectedLocaleCodeState, fontScaleRateState)
            ),
            preferenceProvider.registerTranslationContentChangeListener(TranslationContentListener(translationContentVersionState)),
            preferenceProvider.registerFontScaleChangeListener(FontScaleListener(selectedLocaleCodeState, fontScaleRateState)),
            developersModePreferenceProvider,
            developersModePreferenceProvider.registerChangeListener { isEnabled ->
                developersModeEnabled = isEnabled
            },
        )
    }

    // Held in memory only; theme changes from below are written into this state.
    val themeKey = remember { mutableStateOf(ThemeManager.currentTheme) }

    // The values are read through delegated state, so a listener update recomposes this block and
    // republishes the new value to every reader of these locals.
    CompositionLocalProvider(
        LocalSelectedLocaleCode provides selectedLocaleCode,
        LocalTranslationContentVersion provides translationContentVersion,
        LocalDevelopersModeEnabled provides developersModeEnabled,
        LocalLocaleFontScaleRate provides fontScaleRate
    ) {
        // Both the theme key and the locale's font scale rate go into AppTheme, so a change to
        // either one re-themes the whole subtree.
        AppTheme(themeKey.value, fontScaleRate) {
            // MainHostContent receives the mutable state holders themselves rather than their
            // values, so its writes to developers mode, the consent dialog flag or the theme key
            // update this host's state. It is constructed anew on each recomposition before
            // Content() runs.
            MainHostContent(
                context = context,
                requestedFeedSeedToken = requestedFeedSeedToken,
                requestedBackupRestoreToken = requestedBackupRestoreToken,
                resolveText = resolveText,
                developersModeEnabled = developersModeEnabledState,
                showAnalyticsConsentDialog = showAnalyticsConsentDialogState,
                analyticsPrefs = analyticsPreferenceProvider,
                requestedBackupRestoreUri = requestedBackupRestoreUri,
                requestedFeedSeedNotificationKey = requestedFeedSeedNotificationKey,
                requestedFeedSeedDeviceId = requestedFeedSeedDeviceId,
                themeKey = themeKey
            ).Content()
        }
    }
}

// Maps the visible page or overlay to the screen name reported to analytics.
internal fun resolveAnalyticsScreen(
    currentPage: Int,
    overlay: OverlayScreen,
    selectedNotification: NotificationFeedItemUiModel?,
    developersModeEnabled: Boolean
): String {
    // A selected notification only counts when developers mode is on. For example, with a
    // notification selected but developers mode off, page 1 and no overlay give "feed".
    if (selectedNotification != null && developersModeEnabled) return "notification_detail"
    return when (overlay) {
        // Any page other than 0 or 1 is reported as "settings", negative values included.
        OverlayScreen.None -> when (currentPage) {
            0 -> "home"
            1 -> "feed"
            else -> "settings"
        }
        OverlayScreen.Retention -> "settings_retention"
        OverlayScreen.Behavior -> "settings_behavior"
        OverlayScreen.Theme -> "settings_theme"
        OverlayScreen.Language -> "settings_language"
        OverlayScreen.About -> "settings_about"
        OverlayScreen.SubscriptionsDonates -> "settings_subscriptions_donates"
        OverlayScreen.Linking -> "settings_linking"
        OverlayScreen.Backup -> "settings_backup"
        // Unlike the other overlays, Support is reported without the settings_ prefix.
        OverlayScreen.Support -> "support"
    }
}
