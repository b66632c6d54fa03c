/*
 * A second singleton (String) -> Unit callback that likewise discards whatever string it receives.
 */
package com.prinotra.app.ui.screens.feed

private object NotificationFeedTextAction2 : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
