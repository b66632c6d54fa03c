/*
 * When invoked, opens the held link's launchUrl through the given UriHandler, so an instance can
 * serve as a click callback.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.ui.platform.UriHandler
import com.prinotra.app.data.notifications.shared.NotificationLinkPresentation

private class OpenPrimaryLink(
    private val primaryLink: NotificationLinkPresentation,
    private val uriHandler: UriHandler
) : () -> Unit {
    override fun invoke() {
        uriHandler.openUri(uri = primaryLink.launchUrl)
    }
}
