/*
 * Renders the theme settings body: an optional button for updating the launcher icon with its
 * hint, then one selectable card per theme name. Every visible string goes through a resolver that
 * asks LanguageRepository for text in the current locale and uses a built-in English fallback when
 * that text is blank. The composable keeps no state of its own. A theme choice or an icon request
 * only reaches the caller through the callbacks, and the caller supplies the new selectedTheme and
 * iconNeedsUpdate on the next recomposition.
 */
package com.prinotra.app.ui.screens.settings.theme

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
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
import com.prinotra.app.ui.components.cards.BaseSelectionCard
import com.prinotra.app.ui.components.controls.AppIcon
import com.prinotra.app.ui.components.controls.AppText

/**
 * Theme settings content component
 * Displays theme selection and icon update button
 *
 * @param selectedTheme Currently selected theme name
 * @param iconNeedsUpdate Whether the app icon needs to be updated
 * @param themeNames List of all available theme names
 * @param onSelectTheme Callback when a theme is selected
 * @param onUpdateIcon Callback when "Update Icon with Theme" button is clicked
 */
@Composable
fun ThemeSettingsContent(
    selectedTheme: String,
    iconNeedsUpdate: Boolean,
    themeNames: List<String>,
    onSelectTheme: (String) -> Unit,
    onUpdateIcon: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on the context, so the repository is rebuilt only when the context changes rather than
    // on every recomposition.
    val languageRepository = remember(context) { LanguageRepository(context) }
    val selectedLocaleCode = LocalSelectedLocaleCode.current
    // This value is never read inside the resolver; it serves only as a remember key below, so
    // updated translation content forces a fresh resolver.
    val translationContentVersion = LocalTranslationContentVersion.current
    // A change in locale or content version creates a new lambda, so every resolveText call
    // re-queries the repository; ifBlank swaps in the fallback for empty or whitespace-only
    // results.
    val resolveText = remember(languageRepository, selectedLocaleCode, translationContentVersion) {
        { key: String, fallback: String ->
            languageRepository.resolveGuiText(key, selectedLocaleCode).ifBlank { fallback }
        }
    }

    // Show "Update Icon with Theme" button only when an icon update is pending
    if (iconNeedsUpdate) {
        // onUpdateIcon is passed straight through, so this composable performs no icon change
        // itself.
        Button(
            onClick = onUpdateIcon,
            modifier = Modifier.fillMaxWidth()
        ) {
            val updateIconContentDescription = resolveText(
                "app.settings.theme.update_icon.content_description",
                "Update icon"
            )
            AppIcon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = updateIconContentDescription,
                modifier = Modifier.padding(end = 8.dp)
            )
            val updateIconText = resolveText(
                "app.settings.theme.update_icon.action",
                "Update Icon with Theme"
            )
            AppText(updateIconText)
        }
        val updateIconHint = resolveText(
            "app.settings.theme.update_icon.hint",
            "This will update the launcher icon and close the app"
        )
        AppText(
            text = updateIconHint,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp)
        )
        // This spacer exists only while the button is shown and separates the icon section from
        // the theme cards.
        Spacer(modifier = Modifier.height(24.dp))
    }

    // Theme selection
    themeNames.forEach { theme ->
        val displayName = resolveText(
            ThemeManager.getThemeDisplayNameKey(theme),
            ThemeManager.getThemeDisplayName(theme)
        )
        // The key and the fallback both come from ThemeManager for the same theme name, so
        // untranslated descriptions show ThemeManager's own text.
        val description = resolveText(
            ThemeManager.getThemeDescriptionKey(theme),
            ThemeManager.getThemeDescription(theme)
        )

        // A card is marked selected only when its name equals selectedTheme; if nothing matches,
        // no card is marked. Each onClick captures its own theme value.
        BaseSelectionCard(
            title = displayName,
            description = description,
            selected = selectedTheme == theme,
            onClick = { onSelectTheme(theme) },
            modifier = Modifier.padding(bottom = 12.dp)
        )
    }

    // After the last card this adds to its 12dp bottom padding, giving a 36dp gap at the end.
    Spacer(modifier = Modifier.height(24.dp))
}
