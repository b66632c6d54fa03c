/*
 * Maps a free-form style name, such as a class name or a short tag, onto a canonical snake_case
 * identifier, and returns null for null or blank input. Known styles are matched
 * case-insensitively by substring. The checks run in order and the first hit wins. Anything
 * unmatched is cut down to its last class-name segment and converted by toSnakeCaseOrNull.
 */
package com.prinotra.app.data.notifications.shared

import java.util.Locale

internal fun toCanonicalNotificationStyle(style: String?): String? {
    val raw = style?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val normalized = raw.lowercase(Locale.US)
    return when {
        normalized.contains("bigpicture") -> "big_picture"
        normalized.contains("big_picture") -> "big_picture"
        normalized.contains("bigtext") -> "big_text"
        normalized.contains("big_text") -> "big_text"
        normalized.contains("inbox") -> "inbox"
        normalized.contains("messaging") -> "messaging"
        normalized.contains("media") -> "media"
        normalized.contains("decoratedcustomview") -> "decorated_custom_view"
        normalized.contains("decorated_custom_view") -> "decorated_custom_view"
        normalized == "call" ||
            normalized.endsWith("\$call") ||
            normalized.endsWith(".callstyle") -> "call"
        else -> {
            // Example: "android.app.Notification$ProgressStyle" gives the token "Progress" and
            // then "progress". If the token ends up empty, as with the input "Style", the
            // lowercased input is returned.
            val token = raw
                .substringAfterLast('.')
                .substringAfterLast('$')
                .removeSuffix("Style")
            toSnakeCaseOrNull(token) ?: normalized
        }
    }
}

// Converts a CamelCase class name token into snake_case.
private fun toSnakeCaseOrNull(value: String): String? {
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return null
    return buildString(trimmed.length + 8) {
        trimmed.forEachIndexed { index, char ->
            when {
                char.isUpperCase() -> {
                    // Each capital starts a new word, so "DecoratedMedia" gives "decorated_media".
                    // Runs of capitals split letter by letter, so "URLPreview" gives
                    // "u_r_l_preview". Characters other than letters, digits and underscores are
                    // dropped.
                    if (index > 0 && isNotEmpty() && last() != '_') append('_')
                    append(char.lowercaseChar())
                }
                char.isLetterOrDigit() -> append(char.lowercaseChar())
                char == '_' -> {
                    if (isNotEmpty() && last() != '_') append(char)
                }
            }
        }
    }.trim('_').takeIf { it.isNotEmpty() }
}
