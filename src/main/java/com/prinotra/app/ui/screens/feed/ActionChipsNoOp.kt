/*
 * Stateless zero-argument callback that performs no action when it is invoked.
 */
package com.prinotra.app.ui.screens.feed

internal object ActionChipsNoOp : () -> Unit {
    override fun invoke() = Unit
}
