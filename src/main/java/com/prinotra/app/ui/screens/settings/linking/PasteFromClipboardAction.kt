/*
 * Wraps the supplied paste-and-process callback so it can be passed as a plain action.
 */
package com.prinotra.app.ui.screens.settings.linking

internal class PasteFromClipboardAction(
    private val pasteFromClipboardAndProcess: () -> Unit
) : () -> Unit {
    override fun invoke() = pasteFromClipboardAndProcess()
}
