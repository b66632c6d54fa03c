/*
 * Sends the display-only action broadcast straight to the app, as a copy's action button would. It
 * checks the three outcomes of looking a source key up in NotificationActionRegistry. A registered
 * label fires its PendingIntent and removes the key. A second tap with that key then finds nothing
 * and shows "Action no longer available". An intent cancelled before the tap shows "Action
 * expired" and fires nothing. The keys follow the user|package|id|tag|uid form Android gives a
 * StatusBarNotification key.
 */
package com.prinotra.app.background.receivers

import android.app.Application
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.prinotra.app.background.listeners.notificationfeed.NotificationActionRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A repost's action button: the broadcast reaches the receiver, which fires the original action. */
@RunWith(RobolectricTestRunner::class)
class DisplayOnlyNotificationActionReceiverTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    private fun tap(sourceKey: String, label: String) {
        context.sendBroadcast(
            Intent(DisplayOnlyNotificationActionReceiver.ACTION_DISPLAY_ONLY)
                .setPackage(context.packageName)
                .putExtra(DisplayOnlyNotificationActionReceiver.EXTRA_SOURCE_NOTIFICATION_KEY, sourceKey)
                .putExtra(DisplayOnlyNotificationActionReceiver.EXTRA_ACTION_LABEL, label),
        )
        // Idling the main looper delivers the broadcast and runs the receiver before tap returns,
        // so the assertions can follow at once.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firesTheRegisteredOriginalActionOrSaysItIsGoneOrExpired() {
        var fired = 0
        context.registerReceiver(
            object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) { fired++ }
            },
            IntentFilter("com.example.ARCHIVE"),
            Context.RECEIVER_EXPORTED,
        )
        // Request codes 3 and 4 make two separate PendingIntents, so cancelling the second leaves
        // this one usable.
        val archive = PendingIntent.getBroadcast(context, 3, Intent("com.example.ARCHIVE"), PendingIntent.FLAG_IMMUTABLE)
        NotificationActionRegistry.put("0|com.example.mail|1|null|10123", listOf("Archive" to archive))
        tap("0|com.example.mail|1|null|10123", "Archive")
        assertEquals(1, fired)
        assertFalse(NotificationActionRegistry.contains("0|com.example.mail|1|null|10123"))

        tap("0|com.example.mail|1|null|10123", "Archive")
        assertEquals("Action no longer available", ShadowToast.getTextOfLatestToast())

        val expired = PendingIntent.getBroadcast(context, 4, Intent("com.example.ARCHIVE"), PendingIntent.FLAG_IMMUTABLE)
        expired.cancel()
        NotificationActionRegistry.put("0|com.example.mail|2|null|10123", listOf("Archive" to expired))
        tap("0|com.example.mail|2|null|10123", "Archive")
        assertEquals("Action expired", ShadowToast.getTextOfLatestToast())
        // Still 1: the cancelled intent fired nothing.
        assertEquals(1, fired)
    }
}
