/*
 * Checks how a link string becomes a label and a target. Markdown keeps its own label. A bare www
 * address gains https, and its label loses the www and the trailing slash, with the query
 * shortened to "?...".
 */
package com.prinotra.app.data.notifications.shared

import org.junit.Assert.assertEquals
import org.junit.Test

class NotificationLinkFormatterTest {
    @Test
    fun markdownLinksKeepTheirLabelAndPlainUrlsGetAShortLabel() {
        assertEquals(
            NotificationLinkPresentation("Docs", "https://example.com/docs"),
            "[Docs](https://example.com/docs)".toNotificationLinkPresentationOrNull(),
        )
        assertEquals(
            NotificationLinkPresentation("example.com/a/b?...", "https://www.example.com/a/b/?q=1"),
            "www.example.com/a/b/?q=1".toNotificationLinkPresentationOrNull(),
        )
    }
}
