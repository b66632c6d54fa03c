/*
 * Accepts two integers and does nothing with them.
 */
package com.prinotra.app.ui.screens.feed

internal object FeedListView5 : (Int, Int) -> Unit {
    override fun invoke(p0: Int, p1: Int) {}
}
