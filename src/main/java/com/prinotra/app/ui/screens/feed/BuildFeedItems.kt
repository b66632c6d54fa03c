package com.prinotra.app.ui.screens.feed

import com.prinotra.app.data.notifications.storage.NotificationRecord

/**
 * Maps records to feed items in the same order, falling back to the package name when no label is
 * known.
 */
internal fun buildFeedItems(
    visibleNotifications: List<NotificationRecord>,
    labelsByPackage: Map<String, String>,
    localDeviceId: String,
    currentLinkedNetworkId: String,
    behaviorNameById: Map<String, String>,
    prevById: Map<Long, NotificationFeedItemUiModel>
): List<NotificationFeedItemUiModel> = visibleNotifications.map { notification ->
    val appLabel = labelsByPackage[notification.packageName] ?: notification.packageName
    // A missing behavior id gives a null applied behavior name.
    val model = notification.toFeedItemUiModel(
        appName = appLabel,
        localDeviceId = localDeviceId,
        currentLinkedNetworkId = currentLinkedNetworkId,
        appliedBehaviorName = behaviorNameById[notification.appliedBehaviorId]
    )
    // Reuse the previous instance when it renders the same, to keep list items stable.
    prevById[model.id]?.takeIf { it.reusableForListDisplay(model) } ?: model
}

/** Equal apart from the identity of the byte arrays, which are compared by content. */
private fun NotificationFeedItemUiModel.reusableForListDisplay(other: NotificationFeedItemUiModel): Boolean =
    copy(appIconBytes = null, largeIconBytes = null, bigPictureBytes = null) ==
        other.copy(appIconBytes = null, largeIconBytes = null, bigPictureBytes = null) &&
        appIconBytes.contentEquals(other.appIconBytes) &&
        largeIconBytes.contentEquals(other.largeIconBytes) &&
        bigPictureBytes.contentEquals(other.bigPictureBytes)
