/*
 * Runs a source notification's action for a tap on a repost. It takes the PendingIntent from the
 * intent or from the registry, sends it and removes the source key from the registry. It then
 * cancels the repost and resyncs the status notification's visibility. A missing or cancelled
 * action removes the key and shows a toast.
 */
package com.prinotra.app.background.receivers

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.IntentCompat
import com.prinotra.app.background.listeners.notificationfeed.NotificationActionRegistry
import com.prinotra.app.background.notifications.status.StatusNotificationManager

class DisplayOnlyNotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null) return
        if (intent == null || intent.action != ACTION_DISPLAY_ONLY) return

        val sourceKey = intent.getStringExtra(EXTRA_SOURCE_NOTIFICATION_KEY).orEmpty()
        val actionLabel = intent.getStringExtra(EXTRA_ACTION_LABEL).orEmpty()
        val repostTag = intent.getStringExtra(EXTRA_REPOST_NOTIFICATION_TAG)
        // Int.MIN_VALUE marks a missing extra, so repostId becomes null; a real id equal to
        // Int.MIN_VALUE would also read as missing.
        val repostId = intent.getIntExtra(EXTRA_REPOST_NOTIFICATION_ID, Int.MIN_VALUE)
            .takeIf { it != Int.MIN_VALUE }
        val forwarded = IntentCompat.getParcelableExtra(
            intent,
            EXTRA_FORWARDED_PENDING_INTENT,
            PendingIntent::class.java,
        )

        // Both values are required, since the registry is looked up by source key and label.
        if (sourceKey.isBlank() || actionLabel.isBlank()) {
            Log.w("DisplayOnlyAction", "Missing source key or action label")
            return
        }

        // A PendingIntent carried in the intent takes precedence over the registry lookup.
        val pendingIntent = forwarded ?: NotificationActionRegistry.get(sourceKey, actionLabel)
        if (pendingIntent == null) {
            NotificationActionRegistry.remove(sourceKey)
            Toast.makeText(context, "Action no longer available", Toast.LENGTH_SHORT).show()
            return
        }

        try {
            pendingIntent.send()
            NotificationActionRegistry.remove(sourceKey)
            // The repost is cancelled only when both a non-blank tag and an id were supplied;
            // otherwise only the visibility sync runs.
            if (!repostTag.isNullOrBlank() && repostId != null) {
                NotificationManagerCompat.from(context).cancel(repostTag, repostId)
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // This second cancel targets the same id with no tag.
                manager.cancel(repostId)
            }
            // Runs only after a successful send, so the status notification's presentation can be
            // recomputed once the repost is gone.
            StatusNotificationManager.syncVisibilityAfterRepostActivity(context)
        } catch (_: PendingIntent.CanceledException) {
            // A cancelled PendingIntent also removes the source key, and the user is told it
            // expired.
            NotificationActionRegistry.remove(sourceKey)
            Toast.makeText(context, "Action expired", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        const val ACTION_DISPLAY_ONLY = "com.prinotra.app.action.DISPLAY_ONLY_NOTIFICATION_ACTION"
        const val EXTRA_SOURCE_NOTIFICATION_KEY = "extra_source_notification_key"
        const val EXTRA_ACTION_LABEL = "extra_action_label"
        const val EXTRA_FORWARDED_PENDING_INTENT = "extra_forwarded_pending_intent"
        const val EXTRA_REPOST_NOTIFICATION_TAG = "extra_repost_notification_tag"
        const val EXTRA_REPOST_NOTIFICATION_ID = "extra_repost_notification_id"
    }
}
