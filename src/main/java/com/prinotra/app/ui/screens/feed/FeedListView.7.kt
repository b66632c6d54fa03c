package com.prinotra.app.ui.screens.feed

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MailOutline
import androidx.compose.material.icons.filled.MoveToInbox
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
private fun NotificationEnvelopeStatusIcon(
    ui: EnvelopeStatusUi,
    index: Int,
    resolveText: (String, String) -> String,
) {
    // Both whens cover every EnvelopeStatusUi, so a new status must be added to each. Every state
    // except RECEIVED shares one icon and differs only by tint and description.
    val (icon, cd) =
        when (ui) {
            EnvelopeStatusUi.RECEIVED ->
                Icons.Filled.MoveToInbox to
                    resolveText("app.feed.envelope.received", "Envelope received")
            EnvelopeStatusUi.PENDING ->
                Icons.Filled.MailOutline to
                    resolveText("app.feed.envelope.pending", "Envelope pending")
            EnvelopeStatusUi.FAILED ->
                Icons.Filled.MailOutline to
                    resolveText("app.feed.envelope.failed", "Envelope failed")
            EnvelopeStatusUi.OUTBOUNDED ->
                Icons.Filled.MailOutline to
                    resolveText("app.feed.envelope.sent", "Envelope sent")
            EnvelopeStatusUi.REJECTED ->
                Icons.Filled.MailOutline to
                    resolveText("app.feed.envelope.rejected", "Envelope rejected")
        }
    val tint =
        when (ui) {
            EnvelopeStatusUi.RECEIVED -> Color(0xFF9E9E9E)
            EnvelopeStatusUi.PENDING -> Color(0xFF64B5F6)
            EnvelopeStatusUi.FAILED -> Color(0xFFE53935)
            EnvelopeStatusUi.OUTBOUNDED -> Color(0xFF2E7D32)
            EnvelopeStatusUi.REJECTED -> Color(0xFFFF9800)
        }
    Icon(
        imageVector = icon,
        contentDescription = cd,
        modifier =
            Modifier
                .size(14.dp)
                .testTag("feed-envelope-status-$index"),
        tint = tint,
    )
}

private fun String?.toNotificationStyleKind(): NotificationStyleKind {
    // Locale.US keeps lowercasing the same on every device locale. A null or blank style yields
    // OTHER.
    val normalized = this?.trim()?.lowercase(Locale.US).orEmpty()
    return when {
        // Matching is by substring, and picture is checked first, so a name containing both maps
        // to BIG_PICTURE.
        normalized.contains("bigpicture") || normalized.contains("big_picture") ->
            NotificationStyleKind.BIG_PICTURE
        normalized.contains("bigtext") || normalized.contains("big_text") ->
            NotificationStyleKind.BIG_TEXT
        else -> NotificationStyleKind.OTHER
    }
}

// Converts a packed ARGB int into a Compose color.
private fun Int.toComposeColor(): Color {
    // ushr keeps a set high alpha bit from sign-extending. For example, 0x80FF0000 gives alpha
    // 128/255 ≈ 0.50 and red 1.0.
    val alpha = (this ushr 24 and 0xFF) / 255f
    val red = (this ushr 16 and 0xFF) / 255f
    val green = (this ushr 8 and 0xFF) / 255f
    val blue = (this and 0xFF) / 255f
    return Color(red = red, green = green, blue = blue, alpha = alpha)
}

private const val SHY_CARD_WRAP = '\u200B'

private fun String.hasTruncationMarker(): Boolean =
    endsWith('…') || endsWith("...")

/**
 * True if the text has visual overflow or its last line ends before the end of the text.
 */
internal fun TextLayoutResult.isTextTruncated(): Boolean {
    if (lineCount == 0) return false
    if (hasVisualOverflow) return true
    val lastLine = lineCount - 1
    // With visibleEnd, the offset leaves out text hidden by maxLines or an ellipsis. An end short
    // of the text length means the text was cut.
    val lastEnd = getLineEnd(lastLine, visibleEnd = true)
    return lastEnd < layoutInput.text.length
}

/**
 * Inserts zero-width spaces after URL punctuation and after every 24 characters without
 * whitespace, so long tokens can wrap within the card width.
 */
fun String.forNotificationCardWrap(): String {
    if (isEmpty()) return this
    // The capacity leaves room for about one inserted break per 16 characters. The builder grows
    // if more are needed.
    val out = StringBuilder(length + length / 16)
    var run = 0
    for (ch in this) {
        out.append(ch)
        // Whitespace already allows a line break, so it resets the run without adding one.
        if (ch.isWhitespace()) {
            run = 0
            continue
        }
        run++
        val mid = (run >= 24) ||
            (ch == '/' || ch == '?' || ch == '&' || ch == '=' || ch == '.' || ch == '-' || ch == '_')
        // A break goes after the 24th character of an unbroken run or after each listed
        // punctuation mark, and the run restarts. For example, "a/b" becomes "a/", a break, then
        // "b".
        if (mid) {
            out.append(SHY_CARD_WRAP)
            run = 0
        }
    }
    return out.toString()
}
