/*
 * Lists the overlay screens by name, including a None value.
 */
package com.prinotra.app.ui.components.layout.overlay

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.preferences.LocalSelectedLocaleCode
import com.prinotra.app.preferences.LocalTranslationContentVersion
import com.prinotra.app.ui.components.controls.ActionIconTint
import com.prinotra.app.ui.components.controls.AppIcon

/**
 * Bottom NavigationBar for overlay/child screens, showing only a back button.
 */
@Composable
fun ChildNavBar(
    onNavigateBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val selectedLocaleCode = LocalSelectedLocaleCode.current
    val translationContentVersion = LocalTranslationContentVersion.current
    // The repository is rebuilt only when the Context changes, not on every recomposition.
    val languageRepository = remember(context) { LanguageRepository(context) }
    // The translation version is a remember key but is not read inside the lambda, so a version
    // change still yields a fresh resolver.
    val resolveText = remember(languageRepository, selectedLocaleCode, translationContentVersion) {
        { key: String, fallback: String ->
            languageRepository.resolveGuiText(key, selectedLocaleCode).ifBlank { fallback }
        }
    }

    // Read once and shared by the bar background and the icon tint calculation.
    val containerColor = MaterialTheme.colorScheme.primaryContainer

    // Zero window insets stop the bar from padding itself for system bars, so the 48dp height is
    // exact.
    NavigationBar(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp),
        containerColor = containerColor,
        windowInsets = WindowInsets(0, 0, 0, 0)
    ) {
        // Only a back button occupies the bar.
        IconButton(
            onClick = onNavigateBack,
            modifier = Modifier.padding(0.dp)
        ) {
            // A blank translation, including an empty one, yields "Back" as the content
            // description.
            AppIcon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = resolveText("app.common.back", "Back"),
                tint = ActionIconTint.navigateAgainst(containerColor)
            )
        }
    }
}
