/*
 * Turns a raw string, either a bare web address or a Markdown-style [label](url) link, into a
 * label plus a launch URL, or null when no http or https URL with a host can be derived. The
 * extension trims the input, pulls out the Markdown parts, and hands the URL to
 * normalizeLaunchUrl. Only when that succeeds and no label was given does it fall back to
 * deriveShortDisplayText for the label.
 */
package com.prinotra.app.data.notifications.shared

import java.net.URI
import java.util.Locale

private val MARKDOWN_LINK_REGEX = Regex("""^\[([^\]]+)]\((\S+)\)$""")
fun String.toNotificationLinkPresentationOrNull(): NotificationLinkPresentation? {
    val value = this.trim().takeIf { it.isNotEmpty() } ?: return null
    val markdownMatch = MARKDOWN_LINK_REGEX.matchEntire(value)
    val markdownLabel = markdownMatch?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }
    val markdownUrl = markdownMatch?.groupValues?.getOrNull(2)?.trim()?.takeIf { it.isNotEmpty() }

    // A Markdown match whose URL fails normalization makes the whole result null, since the label
    // is never used alone. Without a match, the whole trimmed text is treated as the URL.
    val launchUrl = normalizeLaunchUrl(markdownUrl ?: value) ?: return null
    val displayText = markdownLabel ?: deriveShortDisplayText(launchUrl)
    return NotificationLinkPresentation(
        displayText = displayText,
        launchUrl = launchUrl
    )
}
private fun normalizeLaunchUrl(raw: String): String? {
    if (raw.isBlank()) return null
    val withScheme = if (raw.startsWith("http://", ignoreCase = true) ||
        raw.startsWith("https://", ignoreCase = true)
    ) {
        raw
    } else {
        "https://$raw"
    }

    val uri = runCatching { URI(withScheme) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
    if (scheme != "http" && scheme != "https") return null
    if (uri.host.isNullOrBlank()) return null
    return uri.toString()
}
// Builds a short "host/path?..." label, capped at 52 characters.
private fun deriveShortDisplayText(url: String): String {
    val uri = runCatching { URI(url) }.getOrNull()
        ?: return url

    val host = uri.host
        ?.removePrefix("www.")
        .orEmpty()
    val path = uri.path
        .orEmpty()
        .trimEnd('/')
        .takeIf { it.isNotBlank() }
        .orEmpty()
    // Only a "?..." marker is shown, never the query text itself.
    val query = if (uri.query.isNullOrBlank()) "" else "?..."
    val assembled = buildString {
        append(host)
        if (path.isNotEmpty()) append(path)
        append(query)
    }.ifBlank { url }

    // Example: a 60-character result becomes its first 49 characters plus "...", exactly 52.
    return if (assembled.length <= 52) assembled else assembled.take(49) + "..."
}
