package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.Composable

import com.prinotra.app.ui.components.controls.AppText

/**
 * Placeholder notes the name follows the settings until edited.
 */
internal fun behaviorNamePlaceholder(resolveText: (String, String) -> String): @Composable () -> Unit = {
    AppText(resolveText("app.behavior.editor.name_placeholder", "Auto-updates from settings"))
}
