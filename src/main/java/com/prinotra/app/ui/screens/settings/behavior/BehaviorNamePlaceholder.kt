/*
 * Shows placeholder text for the behavior-name field, looked up by key through the injected
 * resolver with an English fallback.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

@Suppress("BackingPropertyNaming")
internal class BehaviorNamePlaceholder(
    private val resolveText: (key: String, fallback: String) -> String,
) {
    @Composable
    operator fun invoke() {
        AppText(resolveText("app.behavior.editor.name_placeholder", "Auto-updates from settings"))
    }
}

/**
 * Returns a composable lambda that draws the same text as the class's invoke, for callers that
 * need a plain slot value.
 */
internal fun behaviorNamePlaceholder(resolveText: (String, String) -> String): @Composable () -> Unit = {
    AppText(resolveText("app.behavior.editor.name_placeholder", "Auto-updates from settings"))
}
