/*
 * Wraps a jump callback as an action that runs it and always returns true.
 */
package com.prinotra.app.ui.screens.settings.behavior

internal class ReorderStepJumpAction(
    private val onJump: () -> Unit
) : () -> Boolean {
    override fun invoke(): Boolean {
        onJump()
        return true
    }
}
