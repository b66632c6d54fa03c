/*
 * A stateless no-argument callback whose invocation has no effect.
 */
package com.prinotra.app.ui.screens.settings.behavior

internal object NoOpCallback : () -> Unit {
    override fun invoke() = Unit
}
