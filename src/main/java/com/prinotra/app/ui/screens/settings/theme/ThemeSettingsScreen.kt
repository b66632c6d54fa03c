/*
 * Shows a settings screen where the user picks an app theme and can separately switch the launcher
 * icon to match it. The selected theme lives in local Compose state seeded from ThemeManager.
 * Picking a theme updates that state, then ThemeManager, then the caller's callback. Applying the
 * icon closes the current activity and those below it in its task.
 */
package com.prinotra.app.ui.screens.settings.theme

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.prinotra.app.theme.IconManager
import com.prinotra.app.theme.ThemeManager
import com.prinotra.app.ui.components.layout.overlay.ChildScreen
import kotlinx.coroutines.CoroutineScope

@Composable
fun ThemeSettingsScreen(
    context: Context,
    onNavigateBack: () -> Unit,
    onThemeChanged: (String) -> Unit = {},
    pagerState: PagerState? = null,
    coroutineScope: CoroutineScope? = null
) {
    var selectedTheme by remember { mutableStateOf(ThemeManager.currentTheme) }
    // Keyed only on context, so this value is not reread after applyIconForTheme runs.
    val currentIconTheme = remember(context) {
        IconManager.getCurrentActiveIconTheme(context)
    }
    val themeNames = remember { ThemeManager.themeNames }
    // The safe cast yields null when the composition context is not an Activity; the icon is then
    // applied but nothing is closed.
    val activity = LocalContext.current as? Activity
    
    // Keyed on onThemeChanged, so a new callback from the caller rebuilds the lambda.
    val applyThemeSelection: (String) -> Unit = remember(onThemeChanged) {
        { theme ->
            selectedTheme = theme
            ThemeManager.setTheme(theme)
            onThemeChanged(theme)
        }
    }
    
    // pageIndex = 2 is passed through to ChildScreen for its outer-pager swipe handling.
    ChildScreen(
        onNavigateBack = onNavigateBack,
        pagerState = pagerState,
        coroutineScope = coroutineScope,
        pageIndex = 2,
        modifier = Modifier.fillMaxSize()
    ) {
        ThemeSettingsContent(
            selectedTheme = selectedTheme,
            // The icon only changes once the user applies it, so flag a mismatch with the active icon
            iconNeedsUpdate = currentIconTheme != selectedTheme,
            themeNames = themeNames,
            onSelectTheme = applyThemeSelection,
            onUpdateIcon = {
                IconManager.applyIconForTheme(context, selectedTheme, false)
                activity?.finishAffinity()
            }
        )
    }
}
