/*
 * Callback that does nothing, for slots that need an action.
 */
package com.prinotra.app.ui.screens.settings.behavior

internal object BehaviorSettingsNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
