/*
 * Stateless zero-argument callback that performs no action when it is called.
 */
package com.prinotra.app.ui.screens.feed

internal object FeedRowNoOp : () -> Unit {
    override fun invoke() = Unit
}
