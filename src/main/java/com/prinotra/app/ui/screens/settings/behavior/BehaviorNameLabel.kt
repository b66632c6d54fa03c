/*
 * Renders the behavior-name label through a caller-supplied resolver, passing a lookup key and an
 * English fallback; the class and the lambda factory draw the same text.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.Composable
import com.prinotra.app.ui.components.controls.AppText

@Suppress("BackingPropertyNaming")
internal class BehaviorNameLabel(
    private val resolveText: (key: String, fallback: String) -> String,
) {
    @Composable
    operator fun invoke() {
        AppText(resolveText("app.behavior.editor.name", "Behavior name"))
    }
}

internal fun behaviorNameLabel(resolveText: (String, String) -> String): @Composable () -> Unit = {
    AppText(resolveText("app.behavior.editor.name", "Behavior name"))
}
