/*
 * Accepts two strings and does nothing with them.
 */
package com.prinotra.app.ui.screens.feed

internal object FeedListView4 : (String, String) -> Unit {
    override fun invoke(p0: String, p1: String) {}
}
