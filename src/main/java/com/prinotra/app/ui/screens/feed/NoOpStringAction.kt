/*
 * A shared callback that accepts a string, ignores it, returns Unit.
 */
package com.prinotra.app.ui.screens.feed

private object NoOpStringAction : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
