/*
 * Resets the pending preset-overwrite name to null when called as a no-argument callback.
 */
package com.prinotra.app.ui.screens.feed

internal class ClearPresetOverwritePending(
    private val pendingOverwritePresetName: androidx.compose.runtime.MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pendingOverwritePresetName.value = null
    }
}
