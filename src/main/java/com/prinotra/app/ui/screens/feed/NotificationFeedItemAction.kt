/*
 * Singleton usable wherever a (NotificationFeedItemUiModel) -> Unit callback is expected; invoking
 * it has no effect.
 */
package com.prinotra.app.ui.screens.feed

/** No-op item action. */
private object NotificationFeedItemAction : (NotificationFeedItemUiModel) -> Unit {
    override fun invoke(it: NotificationFeedItemUiModel) = Unit
}
