/*
 * Shows the About overlay inside a ChildScreen: a version line, a developers-mode notice, a
 * website button and an analytics switch. Each tap on the version line updates a counter kept in
 * remembered state together with the time of the last tap. Enough quick taps flip the stored
 * developers-mode flag through DevelopersModePreferenceProvider. The notice follows
 * LocalDevelopersModeEnabled, not the provider call made here. The analytics switch starts from
 * the stored preference, and on change it passes the new value to AppAnalytics before updating its
 * own state.
 */
package com.prinotra.app.ui.screens.settings.about

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.prinotra.app.analytics.AppAnalytics
import com.prinotra.app.config.AppProperties
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.preferences.AnalyticsPreferenceProvider
import com.prinotra.app.preferences.DevelopersModePreferenceProvider
import com.prinotra.app.preferences.LocalDevelopersModeEnabled
import com.prinotra.app.preferences.LocalSelectedLocaleCode
import com.prinotra.app.preferences.LocalTranslationContentVersion
import com.prinotra.app.ui.AppVersionFormatting
import com.prinotra.app.ui.components.controls.AppButton
import com.prinotra.app.ui.components.controls.AppText
import com.prinotra.app.ui.components.layout.overlay.ChildScreen
import com.prinotra.app.ui.localization.formatLocalizedTemplate
import kotlinx.coroutines.CoroutineScope

/** Taps on the version, each within AppProperties.DevelopersMode.TAP_SEQUENCE_RESET_MS of the last, that toggle developers mode. */
internal const val DEVELOPERS_MODE_TAP_COUNT = 7

/**
 * The app's version and site link, the analytics choice, and the tap sequence on the version that
 * turns developers mode on and off.
 */
@Composable
fun AboutSettingsScreen(
    context: Context,
    onNavigateBack: () -> Unit,
    pagerState: PagerState? = null,
    coroutineScope: CoroutineScope? = null,
) {
    val languageRepository = remember(context) { LanguageRepository(context) }
    val developersModePreferenceProvider = remember(context) { DevelopersModePreferenceProvider(context) }
    val selectedLocaleCode = LocalSelectedLocaleCode.current
    val translationContentVersion = LocalTranslationContentVersion.current
    // Keyed on locale and translation version so labels follow a language change. Blank lookups
    // fall back to the English text.
    val resolveText: (String, String) -> String = remember(languageRepository, selectedLocaleCode, translationContentVersion) {
        { key, fallback -> languageRepository.resolveGuiText(key, selectedLocaleCode).ifBlank { fallback } }
    }
    val developersModeEnabled = LocalDevelopersModeEnabled.current
    // Read once per context, so later changes made elsewhere are not picked up until the context
    // changes.
    var analyticsEnabled by remember(context) { mutableStateOf(AnalyticsPreferenceProvider(context).isEnabled()) }
    // The tap counter and last tap time are lost when this screen leaves composition, which
    // restarts the sequence.
    var tapCount by remember { mutableIntStateOf(0) }
    var lastTapAt by remember { mutableLongStateOf(0L) }

    // Page index 2 is the Settings page, matching SettingsScreen's page number.
    ChildScreen(
        onNavigateBack = onNavigateBack,
        pagerState = pagerState,
        coroutineScope = coroutineScope,
        pageIndex = 2,
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            AppText(
                text = resolveText("app.settings.about.title", "About app"),
                style = MaterialTheme.typography.headlineSmall,
            )
            AppText(
                text = formatLocalizedTemplate(
                    resolveText("app.settings.about.version.template", "Version {version}"),
                    mapOf("version" to AppVersionFormatting.display(resolveText)),
                ),
                modifier = Modifier
                    .padding(vertical = 12.dp)
                    .clickable {
                        // elapsedRealtime is monotonic, so changing the wall clock cannot break or
                        // extend a sequence.
                        val now = SystemClock.elapsedRealtime()
                        // A gap longer than the reset window restarts the count at 1, counting
                        // this tap as the first. With lastTapAt still 0, the first tap also
                        // restarts unless the device booted inside the window. For example, seven
                        // taps 300 ms apart reach 7 if the window is above 300 ms.
                        tapCount = if (now - lastTapAt > AppProperties.DevelopersMode.TAP_SEQUENCE_RESET_MS) 1 else tapCount + 1
                        lastTapAt = now
                        // At the threshold the count returns to 0 and the stored flag is inverted,
                        // so the same seven taps turn the mode off again.
                        if (tapCount >= DEVELOPERS_MODE_TAP_COUNT) {
                            tapCount = 0
                            developersModePreferenceProvider.setEnabled(!developersModePreferenceProvider.isEnabled())
                        }
                    },
            )
            if (developersModeEnabled) {
                AppText(
                    text = resolveText("app.settings.about.developers_mode.enabled", "Developers mode is on"),
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
            }
            AppButton(
                text = resolveText("app.settings.about.website.action", "Website"),
                onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse(AppProperties.Site.WEBSITE_URL))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                },
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            ) {
                AppText(
                    text = resolveText("app.settings.about.analytics.label", "Share anonymous usage analytics"),
                    modifier = Modifier.weight(1f),
                )
                // Local state is set after the AppAnalytics call, so the switch only moves if that
                // call returns without throwing.
                Switch(
                    checked = analyticsEnabled,
                    onCheckedChange = { enabled ->
                        AppAnalytics.setCollectionEnabled(context, enabled)
                        analyticsEnabled = enabled
                    },
                )
            }
        }
    }
}
