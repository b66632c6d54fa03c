/*
 * Renders every field of one notification feed item as a detail view. A clickable header shows the
 * app name and package, followed by one card per DetailSectionId in enum declaration order.
 * detailRows turns each section into label/value string pairs, using empty text or "0 B" where a
 * value is missing. The ACTIONS card also holds one button per action label, and every button is
 * disabled while actionsEnabled is false.
 */
package com.prinotra.app.ui.screens.feed.detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.prinotra.app.ui.components.cards.AppCard
import com.prinotra.app.ui.components.controls.AppText
import com.prinotra.app.ui.screens.feed.NotificationFeedItemUiModel

/**
 * Every stored field of one notification, grouped by DetailSectionId; the notification's own
 * action buttons run through onExecuteAction while the action is still registered.
 */
@Composable
internal fun NotificationDetailContent(
    notification: NotificationFeedItemUiModel,
    deviceId: String,
    onHeaderClick: () -> Unit,
    actionsEnabled: Boolean,
    onExecuteAction: (String) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().testTag("notification-detail"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The padding is applied after clickable, so the padded area is part of the click target.
        Column(modifier = Modifier.fillMaxWidth().clickable(onClick = onHeaderClick).padding(12.dp)) {
            AppText(notification.appName, style = MaterialTheme.typography.titleMedium)
            AppText(notification.packageName, style = MaterialTheme.typography.bodySmall)
        }
        // Cards appear in the order the enum entries are declared, so reordering DetailSectionId
        // reorders the screen.
        DetailSectionId.entries.forEach { section ->
            val rows = detailRows(section, notification, deviceId)
            // The ACTIONS card is kept even with no rows so that its buttons still have a place to
            // render.
            if (rows.isNotEmpty() || section == DetailSectionId.ACTIONS) {
                AppCard(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        AppText(section.name, style = MaterialTheme.typography.labelLarge)
                        // Each pair is destructured and shown as "label: value", so a missing
                        // value leaves just "Title: ".
                        rows.forEach { (label, value) -> AppText("$label: $value", style = MaterialTheme.typography.bodySmall) }
                        if (section == DetailSectionId.ACTIONS) {
                            // Each button passes its label text, not an index, to onExecuteAction.
                            notification.actionLabels.forEach { label ->
                                OutlinedButton(onClick = { onExecuteAction(label) }, enabled = actionsEnabled) { AppText(label) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The when is used as an expression, so it must cover every DetailSectionId, and adding an entry
 * requires a new branch here.
 */
private fun detailRows(
    section: DetailSectionId,
    n: NotificationFeedItemUiModel,
    deviceId: String,
): List<Pair<String, String>> = when (section) {
    // joinToString separates items with ", " and gives an empty string for an empty list.
    DetailSectionId.CONTENT -> listOf("Title" to (n.rawTitle ?: ""), "Text" to (n.rawBody ?: ""), "Links" to n.links.joinToString())
    DetailSectionId.ACTIONS -> listOf("Actions" to n.actionLabels.joinToString())
    // Integer.toHexString prints the color's two's-complement bits, so -1 becomes "ffffffff".
    // Missing image bytes count as 0, giving "0 B".
    DetailSectionId.STYLE_IMAGES -> listOf(
        "Style" to (n.notificationStyle ?: ""),
        "Color" to (n.notificationColor?.let { Integer.toHexString(it) } ?: ""),
        "App icon" to "${n.appIconBytes?.size ?: 0} B",
        "Large icon" to "${n.largeIconBytes?.size ?: 0} B",
        "Big picture" to "${n.bigPictureBytes?.size ?: 0} B",
    )
    // Shows the notification's stored device id next to the deviceId passed in, so the two can be
    // compared.
    DetailSectionId.DEVICE -> listOf("Device" to (n.deviceId ?: ""), "This device" to deviceId, "Origin" to n.deviceOrigin, "Source name" to (n.sourceDeviceName ?: ""))
    DetailSectionId.TIMING -> listOf("Posted" to n.postedAt.toString(), "Captured" to n.capturedAt.toString(), "Removed" to (n.removedAt?.toString() ?: ""))
    DetailSectionId.NETWORK -> listOf(
        "Network" to (n.networkId ?: ""),
        "Envelope" to (n.envelopeKey ?: ""),
        "Priority" to (n.envelopePriority?.toString() ?: ""),
        "Inbound" to (n.inboundState ?: ""),
        "Outbound" to (n.outboundState ?: ""),
        "Fallback tier" to (n.outboundLastFallbackTier?.toString() ?: ""),
        "Last attempt" to (n.lastAttemptAt?.toString() ?: ""),
    )
    // Shows the behavior name if present, otherwise the behavior id, otherwise empty text.
    DetailSectionId.BEHAVIOR -> listOf("Behavior" to (n.appliedBehaviorName ?: n.appliedBehaviorId ?: ""), "Keep until manual" to n.keepUntilManual.toString())
    DetailSectionId.SYSTEM -> listOf("Key" to n.notificationKey, "Id" to n.id.toString(), "Channel" to (n.channelId ?: ""), "Category" to (n.category ?: ""), "Priority" to (n.priority?.toString() ?: ""))
}
