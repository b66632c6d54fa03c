/*
 * Binds a preset name to an open-filter callback so it can be handed out as a no-argument action.
 */
package com.prinotra.app.ui.screens.settings.behavior

internal class OpenFilterAction(
    private val onOpenFilter: (String) -> Unit,
    private val presetName: String
) : () -> Unit {
    override fun invoke() {
        onOpenFilter(presetName)
    }
}
