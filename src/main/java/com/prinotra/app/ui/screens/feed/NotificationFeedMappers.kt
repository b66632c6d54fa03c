/*
 * Converts a stored NotificationRecord into the feed's UI model. Blank title and body become
 * placeholders, links and action labels are cleaned, and a device-origin label and envelope status
 * are derived. toFeedItemUiModel drives the flow, and the private helpers below compute the body
 * preview, origin label and status from their arguments alone.
 */
package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.rules.DeviceOrigin
import com.prinotra.app.data.notifications.storage.NotificationRecord
import java.util.Locale

fun NotificationRecord.toFeedItemUiModel(
    appName: String,
    localDeviceId: String,
    currentLinkedNetworkId: String?,
    appliedBehaviorName: String? = null
): NotificationFeedItemUiModel {
    // The record is local only when its device id is non-blank and equals localDeviceId, so a null
    // or blank id is never local, even if localDeviceId is blank.
    val isFromLocalDevice = !deviceId.isNullOrBlank() && deviceId == localDeviceId
    // The origin enum comes from DeviceOrigin.resolve, while the text label is built separately by
    // buildDeviceOriginLabel.
    val deviceOrigin = DeviceOrigin.resolve(
        deviceId = deviceId,
        localDeviceId = localDeviceId
    )
    return NotificationFeedItemUiModel(
        id = id,
        notificationKey = notificationKey,
        deviceId = deviceId,
        packageName = packageName,
        isFromLocalDevice = isFromLocalDevice,
        origin = deviceOrigin,
        isLinked = !currentLinkedNetworkId.isNullOrBlank(),
        appName = appName,
        postedAt = postedAt,
        capturedAt = capturedAt,
        removedAt = removedAt,
        title = title?.ifBlank { "No title" } ?: "No title",
        rawTitle = title,
        bodyPreview = text.toBodyPreview(),
        bodyFull = text?.trim().takeIf { !it.isNullOrBlank() } ?: "No body",
        rawBody = text,
        sourceDeviceName = sourceDeviceName,
        deviceOrigin = buildDeviceOriginLabel(
            itemDeviceId = deviceId,
            localDeviceId = localDeviceId,
            sourceDeviceName = sourceDeviceName
        ),
        notificationStyle = notificationStyle?.takeIf { it.isNotBlank() },
        notificationColor = notificationColor,
        appIconBytes = appIcon,
        largeIconBytes = largeIcon,
        bigPictureBytes = bigPicture,
        networkId = networkId,
        envelopeKey = envelopeKey,
        envelopePriority = envelopePriority,
        inboundState = inboundState,
        outboundState = outboundState,
        envelopeStatus = resolveEnvelopeStatus(
            currentLinkedNetworkId = currentLinkedNetworkId,
            itemNetworkId = networkId,
            envelopeKey = envelopeKey,
            isFromLocalDevice = isFromLocalDevice,
            inboundState = inboundState,
            outboundState = outboundState
        ),
        outboundLastFallbackTier = outboundLastFallbackTier,
        lastAttemptAt = lastAttemptAt,
        links = links.filter { it.isNotBlank() },
        actionLabels = actions
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct(),
        keepUntilManual = keepUntilManual,
        channelId = channelId,
        category = category,
        priority = priority,
        appliedBehaviorId = appliedBehaviorId,
        appliedBehaviorName = appliedBehaviorName
    )
}

/**
 * Trims the text, then caps it at 140 characters: a 200-character body becomes its first 140
 * characters plus "…", while 140 or fewer stay whole.
 */
private fun String?.toBodyPreview(): String {
    val normalized = this?.trim().orEmpty()
    if (normalized.isBlank()) return "No body"
    return if (normalized.length <= 140) normalized else normalized.take(140) + "…"
}

private fun buildDeviceOriginLabel(
    itemDeviceId: String?,
    localDeviceId: String,
    sourceDeviceName: String?
): String {
    return when {
        // A null or blank id is checked first, so it can never match localDeviceId in the next
        // branch.
        itemDeviceId.isNullOrBlank() -> "Device: unknown"
        itemDeviceId == localDeviceId -> "This device · $itemDeviceId"
        else -> {
            // Remote items show the trimmed source device name, or "External" when that name is
            // null or blank.
            val name = sourceDeviceName?.trim().takeIf { !it.isNullOrBlank() } ?: "External"
            "$name · $itemDeviceId"
        }
    }
}

private fun resolveEnvelopeStatus(
    currentLinkedNetworkId: String?,
    itemNetworkId: String?,
    envelopeKey: String?,
    isFromLocalDevice: Boolean,
    inboundState: String?,
    outboundState: String?
): EnvelopeStatusUi? {
    // A status exists only when a network is linked and the record's network id equals it;
    // otherwise the result is null.
    if (currentLinkedNetworkId.isNullOrBlank()) return null
    if (itemNetworkId.isNullOrBlank() || itemNetworkId != currentLinkedNetworkId) return null

    // Outbound state takes precedence and is lowercased with Locale.US, so "ACKED" maps to
    // OUTBOUNDED.
    return when (outboundState?.lowercase(Locale.US)) {
        "acked" -> EnvelopeStatusUi.OUTBOUNDED
        "failed" -> EnvelopeStatusUi.FAILED
        "pending" -> EnvelopeStatusUi.PENDING
        "rejected" -> EnvelopeStatusUi.REJECTED
        else -> {
            // With no recognised outbound state, only remote records that have an envelope key get
            // an inbound status.
            if (!isFromLocalDevice && !envelopeKey.isNullOrBlank()) {
                // A remote envelope without any inbound state counts as received
                when {
                    inboundState?.lowercase(Locale.US) == "received" -> EnvelopeStatusUi.RECEIVED
                    inboundState.isNullOrBlank() -> EnvelopeStatusUi.RECEIVED
                    else -> null
                }
            } else {
                // Local records, and remote ones without an envelope key, show no status.
                null
            }
        }
    }
}
