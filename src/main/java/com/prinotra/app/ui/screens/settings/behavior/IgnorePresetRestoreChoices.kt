/*
 * Accepts a map of preset restore choices and discards it, so it can serve as a do-nothing
 * handler.
 */
package com.prinotra.app.ui.screens.settings.behavior

import com.prinotra.app.data.notifications.presets.DefaultPresetRestoreChoice

internal object IgnorePresetRestoreChoices : (Map<String, DefaultPresetRestoreChoice>) -> Unit {
    override fun invoke(choices: Map<String, DefaultPresetRestoreChoice>) = Unit
}
