/*
 * Queues a notification for immediate resend and returns a localized message describing the
 * result. The notification is loaded by the feed item's id, and the network is taken from the feed
 * item. The notification's existing envelope is then requeued under a fresh key; if none is
 * requeued, a new pending envelope with priority 0 is inserted. Finally one outbound processing
 * tick runs, limited to a single item.
 */
package com.prinotra.app.ui.screens.feed

import android.content.Context
import com.prinotra.app.data.exchange.outbound.OutboundQueueProcessor
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.data.notifications.storage.OutboundEnvelopeEntity

suspend fun manualResendResultMessage(
    context: Context,
    target: NotificationFeedItemUiModel,
    resolveText: (String, String) -> String
): String {
    val dao = NotiCleanDatabase.getInstance(context).notificationDao()
    val notification = dao.getById(target.id)
        ?: return resolveText(
            "app.feed.toast.manual_resend.not_found",
            "Notification not found."
        )
    // The notifications table holds no network; the feed item carries its envelope's network.
    val networkId = target.networkId
        ?: return resolveText(
            "app.feed.toast.manual_resend.no_network",
            "No linked network for this notification."
        )

    val now = System.currentTimeMillis()
    // The key joins the notification id and the current time: notification 42 at time 1000 gives
    // manual:42:1000, so repeated resends get distinct keys unless two fall in the same
    // millisecond.
    val priorityZeroEnvelopeId = "manual:${notification.id}:$now"
    val updated = dao.requeueNotificationEnvelopeWithNewId(
        networkId = networkId,
        notificationId = notification.id,
        newEnvelopeKey = priorityZeroEnvelopeId,
        nextRetryAt = now
    )
    // No existing envelope was requeued, so queue a new one
    if (updated == 0) {
        dao.insertOutboundEnvelope(
            OutboundEnvelopeEntity(
                networkId = networkId,
                envelopeKey = priorityZeroEnvelopeId,
                notificationId = notification.id,
                priority = 0,
                state = "pending",
                attemptCount = 0,
                nextRetryAt = now,
                inFlightUntil = null,
                lastAttemptAt = null,
                outboundLastFallbackTier = null,
                error = null
            )
        )
    }

    // Runs one tick at once, limited to one envelope; pending rows are always candidates.
    OutboundQueueProcessor(context).processTick(
        maxItems = 1
    )

    // This queued message is returned whatever the tick did with the envelope.
    return resolveText(
        "app.feed.toast.manual_resend.queued",
        "Priority 0 envelope queued."
    )
}
