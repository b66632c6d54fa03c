/*
 * Turns a posted StatusBarNotification into a NotificationEvent, and a NotificationEvent into a
 * NotificationEntity for storage. Capture reads the title and text from the extras, gathers every
 * text field into a trimmed, deduplicated list and scans that list for web URLs. The app icon,
 * large icon and big picture all go through one shared Drawable-to-Bitmap-to-PNG path. App icon
 * bytes are cached per package name, so repeated notifications from one app skip re-encoding.
 */
package com.prinotra.app.data.notifications.capture

import android.app.Notification
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.service.notification.StatusBarNotification
import android.util.Patterns
import com.prinotra.app.data.notifications.shared.legacyPriority
import com.prinotra.app.data.notifications.shared.toCanonicalNotificationStyle
import com.prinotra.app.data.notifications.storage.NotificationEntity
import java.io.ByteArrayOutputStream

/**
 * capturedAt comes from now, while postedAt is the notification's own post time. removedAt always
 * starts as null.
 */
internal fun StatusBarNotification.toNotificationEvent(
    context: Context,
    deviceId: String?,
    now: Long = System.currentTimeMillis()
): NotificationEvent {
    val notification = notification
    val extras = notification.extras
    val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    // groupKey is filled from the notification's group. The sub-text extra is read separately, in
    // collectLinkSources.
    val subtext = notification.group

    // Action titles that are null or blank are dropped. A notification with no actions gives an
    // empty list, not null.
    val actions =
        notification.actions
            ?.mapNotNull { action -> action.title?.toString() }
            ?.filter { value -> value.isNotBlank() }
            ?: emptyList()

    val appIconBytes = extractAppIconBytesOrNull(context, packageName)
    // A color of 0 is treated as unset and stored as null.
    val notificationColor = notification.color.takeIf { color -> color != 0 }
    val largeIconBytes = extractLargeIconBytesOrNull(context, notification)
    val bigPictureBytes = extractBigPictureBytesOrNull(context, notification)
    val notificationStyle = extractNotificationStyle(extras)
    val linkSources = collectLinkSources(
        notification = notification,
        extras = extras,
        title = title,
        text = text
    )
    val links = extractLinks(linkSources)
    // This is true only for the group summary notification, not for children that merely share its
    // group key.
    val isGroupSummary = (notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0

    return NotificationEvent(
        key = key.replace(":fromhx|", "|"),
        packageName = packageName,
        title = title,
        text = text,
        category = notification.category,
        priority = legacyPriority(context),
        ongoing = isOngoing,
        postedAt = postTime,
        capturedAt = now,
        removedAt = null,
        groupKey = subtext,
        actions = actions,
        appIcon = appIconBytes,
        notificationColor = notificationColor,
        largeIcon = largeIconBytes,
        bigPicture = bigPictureBytes,
        notificationStyle = notificationStyle,
        channelId = notification.channelId,
        links = links,
        deviceId = deviceId,
        isGroup = isGroupSummary
    )
}

private fun extractNotificationStyle(extras: Bundle): String? {
    // A notification with no template extra has no style. Otherwise the shared helper maps the
    // template to its canonical name.
    val template = extras.getString(Notification.EXTRA_TEMPLATE) ?: return null
    return toCanonicalNotificationStyle(template)
}

private fun collectLinkSources(
    notification: Notification,
    extras: Bundle,
    title: String?,
    text: String?
): List<String> {
    val bigTitle = extras.getCharSequence(Notification.EXTRA_TITLE_BIG)?.toString()
    val bigText = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()
    val subText = extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()
    val summaryText = extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)?.toString()
    val infoText = extras.getCharSequence(Notification.EXTRA_INFO_TEXT)?.toString()
    val tickerText = notification.tickerText?.toString()

    val directSources = listOfNotNull(
        title,
        text,
        bigTitle,
        bigText,
        subText,
        summaryText,
        infoText,
        tickerText
    )

    // These are the per-line texts of inbox-style notifications. Null entries are skipped.
    val textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
        ?.mapNotNull { value -> value?.toString() }
        .orEmpty()

    // Sources are deduplicated after trimming. For example, a title of "  Hi " and a text of "Hi"
    // are scanned once as "Hi".
    return (directSources + textLines)
        .map(String::trim)
        .filter(String::isNotBlank)
        .distinct()
}

private fun extractLinks(sources: List<String>): List<String> {
    return sources
        .flatMap { source ->
            buildList {
                // A single source can hold several URLs, so every match is collected, not just the
                // first. WEB_URL also matches bare domains without a scheme.
                val matcher = Patterns.WEB_URL.matcher(source)
                while (matcher.find()) {
                    val raw = matcher.group() ?: continue
                    if (raw.isNotBlank()) add(normalizeExtractedUrl(raw))
                }
            }
        }
        .filter(String::isNotBlank)
        .distinct()
}

private fun normalizeExtractedUrl(value: String): String {
    return value
        .trim()
        .trimEnd('.', ',', ';', ':', ')', ']', '}')
}

private fun extractAppIconBytesOrNull(
    context: Context,
    packageName: String
): ByteArray? {
    // On a cache hit the package manager and PNG encoding are skipped entirely.
    AppIconBytesCache.get(packageName)?.let { cached ->
        return cached
    }

    // getApplicationIcon throws for a package that cannot be found. runCatching turns that into
    // null. A failed lookup or encode is not cached, so it is tried again on the next
    // notification.
    val drawable = runCatching {
        context.packageManager.getApplicationIcon(packageName)
    }.getOrNull() ?: return null

    val encoded = drawable.toPngBytes() ?: return null
    AppIconBytesCache.put(packageName, encoded)
    return encoded
}

private fun extractBigPictureBytesOrNull(
    context: Context,
    notification: Notification
): ByteArray? {
    val extras = notification.extras

    // On API 31 and later, the picture may come as an Icon under "android.pictureIcon". It is
    // tried first, with the EXTRA_PICTURE bitmap as the fallback.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
        val iconFromPictureIcon = extras.getParcelableCompat<Icon>("android.pictureIcon")
        val fromIcon = iconFromPictureIcon?.loadDrawable(context)?.toPngBytes()
        if (fromIcon != null) return fromIcon
    }

    return extras.getParcelableCompat<Bitmap>(Notification.EXTRA_PICTURE)?.toPngBytes()
}

private fun extractLargeIconBytesOrNull(
    context: Context,
    notification: Notification
): ByteArray? {
    val extras = notification.extras
    // The order of preference is the expanded large icon, then the large-icon bitmap extra, then
    // the Icon from getLargeIcon.
    val fromLargeIconBig = extras.getParcelableCompat<Bitmap>(Notification.EXTRA_LARGE_ICON_BIG)
    if (fromLargeIconBig != null) return fromLargeIconBig.toPngBytes()

    val fromLargeIconExtra = extras.getParcelableCompat<Bitmap>(Notification.EXTRA_LARGE_ICON)
    if (fromLargeIconExtra != null) return fromLargeIconExtra.toPngBytes()

    val largeIcon = notification.getLargeIcon() ?: return null
    val drawable = largeIcon.loadDrawable(context) ?: return null
    return drawable.toPngBytes()
}

private fun Drawable.toPngBytes(): ByteArray? {
    // Drawables with no intrinsic size report -1 here, and those are rendered at 96×96.
    val width = intrinsicWidth.takeIf { it > 0 } ?: DEFAULT_ICON_SIZE_PX
    val height = intrinsicHeight.takeIf { it > 0 } ?: DEFAULT_ICON_SIZE_PX
    val bitmap = runCatching {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    }.getOrNull() ?: return null

    val canvas = Canvas(bitmap)
    // Without bounds, draw would paint into an empty rectangle and leave the bitmap blank.
    setBounds(0, 0, canvas.width, canvas.height)
    draw(canvas)
    return bitmap.toPngBytes()
}

private fun Bitmap.toPngBytes(): ByteArray? {
    return ByteArrayOutputStream().use { output ->
        val compressed = compress(Bitmap.CompressFormat.PNG, 100, output)
        // Because use is inline, this return leaves toPngBytes with null, and the stream is still
        // closed.
        if (!compressed) return null
        output.toByteArray()
    }
}

private inline fun <reified T : Parcelable> Bundle.getParcelableCompat(key: String): T? {
    // Before API 33, a value of the wrong type becomes null through the safe cast instead of
    // throwing.
    return if (android.os.Build.VERSION.SDK_INT >= 33) {
        getParcelable(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelable<Parcelable>(key) as? T
    }
}

private const val DEFAULT_ICON_SIZE_PX = 96
private const val APP_ICON_CACHE_SIZE = 128

/**
 * Fields are copied one-to-one, with key becoming notificationKey. Images reach the entity only as
 * the event's hash fields, not as byte arrays.
 */
fun NotificationEvent.toEntity(): NotificationEntity {
    return NotificationEntity(
        notificationKey = key,
        deviceId = deviceId,
        sourceDeviceName = sourceDeviceName,
        packageName = packageName,
        postedAt = postedAt,
        capturedAt = capturedAt,
        removedAt = removedAt,
        groupKey = groupKey,
        isGroup = isGroup,
        title = title,
        text = text,
        category = category,
        priority = priority,
        notificationStyle = notificationStyle,
        channelId = channelId,
        notificationColor = notificationColor,
        actions = actions,
        links = links,
        appIconHash = appIconHash,
        largeIconHash = largeIconHash,
        bigPictureHash = bigPictureHash
    )
}
