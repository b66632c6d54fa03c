/*
 * A shared stateless parser that passes the string to toNotificationLinkPresentationOrNull and
 * returns its result, null included, unchanged.
 */
package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.shared.NotificationLinkPresentation
import com.prinotra.app.data.notifications.shared.toNotificationLinkPresentationOrNull

private object PrimaryLinkParser : (String) -> NotificationLinkPresentation? {
    override fun invoke(it: String): NotificationLinkPresentation? {
        return it.toNotificationLinkPresentationOrNull()
    }
}
