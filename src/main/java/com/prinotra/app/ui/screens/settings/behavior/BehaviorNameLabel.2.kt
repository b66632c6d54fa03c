package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.Composable

import com.prinotra.app.ui.components.controls.AppText

/**
 * Label text comes from the resolver, with an English fallback.
 */
internal fun behaviorNameLabel(resolveText: (String, String) -> String): @Composable () -> Unit = {
    AppText(resolveText("app.behavior.editor.name", "Behavior name"))
}
