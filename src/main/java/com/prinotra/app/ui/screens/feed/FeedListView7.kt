/*
 * Accepts a long value and does nothing with it.
 */
package com.prinotra.app.ui.screens.feed

internal object FeedListView7 : (Long) -> Unit {
    override fun invoke(p0: Long) {}
}
