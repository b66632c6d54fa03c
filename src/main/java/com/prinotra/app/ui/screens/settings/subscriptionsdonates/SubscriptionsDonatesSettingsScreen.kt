/*
 * Compose entry point for the subscriptions and donations settings. It wraps the content in
 * ChildScreen and passes the pager state and coroutine scope through unchanged. It also hands the
 * content a text lookup that prefers translated GUI strings for the selected locale.
 */
package com.prinotra.app.ui.screens.settings.subscriptionsdonates

import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.preferences.LocalSelectedLocaleCode
import com.prinotra.app.preferences.LocalTranslationContentVersion
import com.prinotra.app.ui.components.layout.overlay.ChildScreen
import kotlinx.coroutines.CoroutineScope

@Composable
fun SubscriptionsDonatesSettingsScreen(
    context: Context,
    onNavigateBack: () -> Unit,
    pagerState: PagerState? = null,
    coroutineScope: CoroutineScope? = null
) {
    // The repository is recreated only when the context changes.
    val languageRepository = remember(context) { LanguageRepository(context) }
    val languageCode = LocalSelectedLocaleCode.current
    // Only used as a key so the resolver is rebuilt when translations change.
    val translationContentVersion = LocalTranslationContentVersion.current
    // The lambda is rebuilt whenever the repository, locale code or translation version changes.
    // When a key's translation is blank, for example "", the caller's fallback text is returned
    // instead.
    val resolveText: (String, String) -> String =
        remember(languageRepository, languageCode, translationContentVersion) {
            { key, fallback -> languageRepository.resolveGuiText(key, languageCode).ifBlank { fallback } }
        }

    ChildScreen(
        onNavigateBack = onNavigateBack,
        pagerState = pagerState,
        coroutineScope = coroutineScope,
        2,
        modifier = Modifier.fillMaxSize()
    ) {
        // All user-visible strings in the content go through resolveText.
        SubscriptionsDonatesSettingsContent(resolveText)
    }
}
