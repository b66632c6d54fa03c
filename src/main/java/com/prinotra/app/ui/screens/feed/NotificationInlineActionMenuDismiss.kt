/*
 * Provides one reusable, file-private instance usable wherever a () -> Unit is expected.
 */
package com.prinotra.app.ui.screens.feed

// No-op callback.
private object NotificationInlineActionMenuDismiss : () -> Unit {
    override fun invoke() = Unit
}
