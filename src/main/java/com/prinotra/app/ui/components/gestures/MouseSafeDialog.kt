/*
 * Shows a Compose Dialog whose window callback is wrapped in a MouseSafeWindowCallback for as long
 * as its content is composed. MouseSafeDialog places the guard ahead of the caller's content. The
 * guard finds the dialog window through the view's DialogWindowProvider parent.
 */
package com.prinotra.app.ui.components.gestures

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider

// Wraps the hosting dialog window's callback with MouseSafeWindowCallback and restores it on dispose.
@Composable
fun MouseSafeDialogWindowGuard() {
    val view = LocalView.current
    // Keyed on the view, so the effect is disposed and runs again if the hosting view changes.
    DisposableEffect(view) {
        val window = (view.parent as? DialogWindowProvider)?.window
        // Outside a dialog window nothing is wrapped and disposal does nothing.
        if (window == null) {
            return@DisposableEffect onDispose { }
        }

        val originalCallback = window.callback
        // An existing wrapper is left alone so wrappers do not nest, and only the guard that
        // installed it restores the original.
        if (originalCallback is MouseSafeWindowCallback) {
            return@DisposableEffect onDispose { }
        }

        val guardedCallback = MouseSafeWindowCallback(originalCallback)
        window.callback = guardedCallback
        onDispose {
            // The original is restored only if the callback is still this guard's wrapper, so a
            // callback set later by other code is not overwritten.
            if (window.callback === guardedCallback) {
                window.callback = originalCallback
            }
        }
    }
}

@Composable
fun MouseSafeDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit
) {
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = properties
    ) {
        MouseSafeDialogWindowGuard()
        content()
    }
}
