/*
 * Shared stateless callback taking no arguments; invoking it has no effect.
 */
package com.prinotra.app.ui.screens.feed

private object NoOpRowAction3 : () -> Unit {
    override fun invoke() = Unit
}
