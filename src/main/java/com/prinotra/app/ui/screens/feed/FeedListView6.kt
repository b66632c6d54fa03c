/*
 * Accepts a boolean and does nothing with it.
 */
package com.prinotra.app.ui.screens.feed

internal object FeedListView6 : (Boolean) -> Unit {
    override fun invoke(p0: Boolean) {}
}
