/*
 * Draws a three-item navigation bar whose selection follows a PagerState and whose clicks pass
 * page indexes 0, 1 and 2 back to the caller. Labels are resolved through LanguageRepository for
 * the current locale and fall back to English text when blank. All item colours come from one tint
 * computed against the primaryContainer background.
 */
package com.prinotra.app.ui.components.layout

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ViewList
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.preferences.LocalSelectedLocaleCode
import com.prinotra.app.preferences.LocalTranslationContentVersion
import com.prinotra.app.ui.components.controls.ActionIconTint

/**
 * Navigation bar on the primary container; items use
 * {@link com.prinotra.app.ui.components.controls.ActionIconTint.navigateAgainst} so labels and icons stay legible.
 */
@Composable
fun MainNavBar(
    pagerState: PagerState,
    onNavigateToPage: (Int) -> Unit,
    isSettingsPath: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on context, so the repository is built again only when the context instance changes,
    // not on every recomposition.
    val languageRepository = remember(context) { LanguageRepository(context) }
    val localeCode = LocalSelectedLocaleCode.current
    // Read so the labels are resolved again when the translation content changes.
    LocalTranslationContentVersion.current
    // A blank result such as "" or "  " returns the fallback, so a missing key still shows a
    // readable label.
    fun text(key: String, fallback: String): String =
        languageRepository.resolveGuiText(key, localeCode).ifBlank { fallback }

    val homeLabel = text("app.main.nav.home.label", "Home")
    val feedLabel = text("app.main.nav.feed.label", "Notifications")
    val settingsLabel = text("app.main.nav.settings.label", "Settings")
    // Selected and unselected icons and text share this colour; the item's selected state is shown
    // only through the indicator.
    val selectedContent = ActionIconTint.navigateAgainst(MaterialTheme.colorScheme.primaryContainer)
    // The indicator uses the same tint at alpha 0.14, giving a faint highlight behind the selected
    // icon.
    val colors = NavigationBarItemDefaults.colors(
        selectedIconColor = selectedContent,
        selectedTextColor = selectedContent,
        indicatorColor = selectedContent.copy(alpha = 0.14f),
        unselectedIconColor = selectedContent,
        unselectedTextColor = selectedContent,
    )
    NavigationBar(
        modifier = modifier,
        containerColor = MaterialTheme.colorScheme.primaryContainer,
    ) {
        // The click only reports the index; the caller must move the pager.
        NavigationBarItem(
            selected = pagerState.currentPage == 0,
            onClick = { onNavigateToPage(0) },
            icon = {
                Icon(
                    imageVector = Icons.Filled.Home,
                    contentDescription = homeLabel
                )
            },
            label = { NavigationLabel(homeLabel) },
            colors = colors
        )
        NavigationBarItem(
            selected = pagerState.currentPage == 1,
            onClick = { onNavigateToPage(1) },
            icon = {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ViewList,
                    contentDescription = feedLabel
                )
            },
            label = { NavigationLabel(feedLabel) },
            colors = colors
        )
        // isSettingsPath keeps Settings selected on any page, so with currentPage 0 and
        // isSettingsPath true both Home and Settings show as selected.
        NavigationBarItem(
            selected = pagerState.currentPage == 2 || isSettingsPath,
            onClick = { onNavigateToPage(2) },
            icon = {
                Icon(
                    imageVector = Icons.Filled.Settings,
                    contentDescription = settingsLabel
                )
            },
            label = { NavigationLabel(settingsLabel) },
            colors = colors
        )
    }
}

/**
 * Labels fill the item width, are centred and are cut to two lines with an ellipsis.
 */
@Composable
private fun NavigationLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
    )
}
