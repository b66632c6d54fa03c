/*
 * Singleton (String) -> Unit callback that ignores its argument, so calling it changes nothing.
 */
package com.prinotra.app.ui.screens.feed

private object NotificationFeedTextAction : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
