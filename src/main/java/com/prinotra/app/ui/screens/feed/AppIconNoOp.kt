/*
 * Stateless zero-argument callback whose invocation has no effect at all.
 */
package com.prinotra.app.ui.screens.feed

internal object AppIconNoOp : () -> Unit {
    override fun invoke() = Unit
}
