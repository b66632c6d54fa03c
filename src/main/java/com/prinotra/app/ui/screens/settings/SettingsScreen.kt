/*
 * Lays out the settings page as a scrolling list of tappable cards, one per overlay, with titles
 * resolved through the language repository and English fallbacks. Each card only invokes the
 * callback it was given, so the caller decides which overlay opens. The theme mode string is
 * turned into a display name through ThemeManager's key and fallback. The theme row is the only
 * one that shows a second line.
 */
package com.prinotra.app.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.preferences.LocalSelectedLocaleCode
import com.prinotra.app.preferences.LocalTranslationContentVersion
import com.prinotra.app.theme.ThemeManager
import com.prinotra.app.ui.components.cards.AppCard
import com.prinotra.app.ui.components.controls.AppText

/**
 * Page 2: one row for each settings overlay; a row opens its overlay. The theme row also names
 * the theme in use.
 */
@Composable
fun SettingsScreen(
    themeMode: String,
    onOpenRetention: () -> Unit,
    onOpenBehavior: () -> Unit,
    onOpenTheme: () -> Unit,
    onOpenLanguage: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenSubscriptionsDonates: () -> Unit,
    onOpenLinking: () -> Unit,
    onOpenBackup: () -> Unit,
    onOpenSupport: () -> Unit,
) {
    val context = LocalContext.current
    val selectedLocaleCode = LocalSelectedLocaleCode.current
    val translationContentVersion = LocalTranslationContentVersion.current
    val languageRepository = remember(context) { LanguageRepository(context) }
    // Rebuilt when the locale or the translation version changes, so every title recomputes. Blank
    // lookups use the fallback.
    val resolveText = remember(languageRepository, selectedLocaleCode, translationContentVersion) {
        { key: String, fallback: String ->
            languageRepository.resolveGuiText(key, selectedLocaleCode).ifBlank { fallback }
        }
    }
    // The key comes from ThemeManager for this mode. ThemeManager's own display name is the
    // fallback when that key resolves blank.
    val themeName = resolveText(ThemeManager.getThemeDisplayNameKey(themeMode), ThemeManager.getThemeDisplayName(themeMode))

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        AppText(resolveText("app.main.nav.settings.label", "Settings"), style = MaterialTheme.typography.headlineSmall)
        // Row order here is the on-screen order. Only the theme row passes a value.
        SettingsRow(resolveText("app.settings.row.retention", "Retention"), null, onOpenRetention)
        SettingsRow(resolveText("app.settings.row.behavior", "Behaviors"), null, onOpenBehavior)
        SettingsRow(resolveText("app.settings.row.theme", "Theme"), themeName, onOpenTheme)
        SettingsRow(resolveText("app.settings.row.language", "Language"), null, onOpenLanguage)
        SettingsRow(resolveText("app.settings.row.linking", "Linked devices"), null, onOpenLinking)
        SettingsRow(resolveText("app.settings.row.backup", "Backup and restore"), null, onOpenBackup)
        SettingsRow(resolveText("app.settings.row.subscriptions_donates", "Subscriptions and donations"), null, onOpenSubscriptionsDonates)
        SettingsRow(resolveText("app.settings.row.support", "Support"), null, onOpenSupport)
        SettingsRow(resolveText("app.settings.row.about", "About app"), null, onOpenAbout)
    }
}

/**
 * A null value leaves the card with its title alone. The whole card is the click target.
 */
@Composable
private fun SettingsRow(title: String, value: String?, onClick: () -> Unit) {
    AppCard(modifier = Modifier.fillMaxWidth(), onClick = onClick) {
        Column(modifier = Modifier.padding(16.dp)) {
            AppText(title, style = MaterialTheme.typography.titleMedium)
            if (value != null) {
                AppText(value, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
