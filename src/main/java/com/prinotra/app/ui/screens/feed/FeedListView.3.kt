/*
 * Turns notifications into feed card data and draws their action chips. Each NotificationItem is
 * joined with a map of display info keyed by package name (app label and PNG icon bytes) to
 * produce a FeedUi. Where a label or title is missing, the package name is used instead. Image
 * bytes are decoded on demand, and any failure yields null. Action labels appear as a horizontally
 * scrolling row of pill buttons.
 */
package com.prinotra.app.ui.screens.feed

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Flattened, render-ready view of one notification; groupKey lets cards from the same package with
 * the same preview text be grouped together.
 */
private data class FeedUi(
    val id: String,
    val packageName: String,
    val appName: String,
    val title: String,
    val text: String,
    val summary: String,
    val keyPoints: List<String>,
    val actionItems: List<String>,
    val actionChips: List<String>,
    val iconBytes: ByteArray?,
    val imageBytes: ByteArray?,
    val canSnooze: Boolean,
    val dismissed: Boolean,
    val groupKey: String,
)

/**
 * The receiver map is looked up by package name; a missing entry leaves display null, so appName
 * falls back to the package name.
 */
private fun Map<String, NotificationDisplayInfo>.toFeedUi(notification: NotificationItem): FeedUi {
    val display = this[notification.packageName]
    val rawText = notification.text.ifBlank { notification.rawTextPreview }
    /**
     * Fallback chain: a blank title uses the app label, and a blank label then uses the package
     * name, e.g. title "" with label "Mail" gives "Mail".
     */
    val title = notification.title
        .ifBlank { display?.appName ?: notification.packageName }
        .ifBlank { notification.packageName }
    /**
     * Grouping uses the first non-blank of text, raw preview and title, passed with the package to
     * notificationGroupKey.
     */
    val previewForGrouping = rawText.ifBlank { notification.title }
    /**
     * The text field keeps the original text even when it is blank, because the raw preview
     * fallback only feeds grouping; a blank summary shows a placeholder.
     */
    return FeedUi(
        id = notification.id,
        packageName = notification.packageName,
        appName = display?.appName ?: notification.packageName,
        title = title,
        text = notification.text,
        summary = notification.summary.ifBlank { "No summary yet" },
        keyPoints = notification.keyPoints,
        actionItems = notification.actionItems,
        actionChips = notification.actionChips,
        iconBytes = display?.appIconPng,
        imageBytes = notification.imageBytes,
        canSnooze = notification.canSnooze,
        dismissed = notification.dismissed,
        groupKey = notificationGroupKey(
            notification.packageName,
            previewForGrouping,
        ),
    )
}

/**
 * Null or empty input returns early; unreadable bytes make decodeByteArray return null, and a
 * thrown error is caught, so both cases give null.
 */
private fun decodeImageOrNull(imageBytes: ByteArray?): ImageBitmap? {
    if (imageBytes == null || imageBytes.isEmpty()) return null
    return runCatching {
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    }.getOrNull()?.asImageBitmap()
}

/**
 * Chips are disabled by default, so taps do nothing unless the caller sets enabled; onActionTap
 * receives the tapped label.
 */
@Composable
private fun NotificationActionChips(
    index: Int,
    actionLabels: List<String>,
    enabled: Boolean = false,
    onActionTap: (String) -> Unit = {},
) {
    // The remembered scroll state keeps the row's position across recompositions.
    val scrollState = rememberScrollState()
    Row(
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .horizontalScroll(scrollState)
            .testTag("feed-actions-$index"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // At most four chips are shown; the rest are summarized in a "+N" chip.
        actionLabels.take(4).forEach { actionLabel ->
            OutlinedButton(
                onClick = { onActionTap(actionLabel) },
                modifier =
                    Modifier
                        .height(30.dp)
                        .clip(RoundedCornerShape(999.dp)),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                enabled = enabled,
            ) {
                Text(
                    text = actionLabel,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Overflow chip: for example, 6 labels show four chips plus "+2"; it is always disabled
        // and its click does nothing.
        if (actionLabels.size > 4) {
            OutlinedButton(
                onClick = {},
                modifier =
                    Modifier
                        .height(30.dp)
                        .clip(RoundedCornerShape(999.dp)),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                enabled = false,
            ) {
                Text(text = "+${actionLabels.size - 4}", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

private data class NotificationDisplayInfo(
    val appName: String,
    val appIconPng: ByteArray?,
)

/**
 * Reads packageManager once and returns a function that queries it again on every call, without
 * caching.
 */
private fun Context.resolveNotificationDisplayInfo(): (String) -> NotificationDisplayInfo {
    val packageManager = packageManager
    return { packageName ->
        try {
            val appInfo = packageManager.getApplicationInfo(packageName, 0)
            // A null or blank label falls back to the package name.
            val label = appInfo.loadLabel(packageManager)?.toString()?.ifBlank { null } ?: packageName
            val iconBytes = drawableToPngBytes(packageManager.getApplicationIcon(appInfo))

            NotificationDisplayInfo(
                appName = label,
                appIconPng = iconBytes,
            )
        } catch (e: Throwable) {
            NotificationDisplayInfo(
                appName = packageName,
                appIconPng = null,
            )
        }
    }
}
