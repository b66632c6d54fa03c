/*
 * A shared no-argument action that does nothing when invoked.
 */
package com.prinotra.app.ui.screens.settings.behavior

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
