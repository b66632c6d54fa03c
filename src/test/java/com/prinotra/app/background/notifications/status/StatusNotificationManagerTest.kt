/*
 * Checks StatusNotificationManager against three stored rows whose ages fix the counts in the
 * status title: 10 minutes, 48 hours and 240 hours old. The 10-minute row falls in every window.
 * The 48-hour row counts only in 7d and Total, and the 240-hour row only in Total. That gives 1h:
 * 1, 24h: 1, 7d: 2, Total: 3, with rows of all three device ids counted. The status notification
 * is read by id: 2 normally, and 1 when the listener service holds the foreground slot. Each check
 * polls the title.
 */
package com.prinotra.app.background.notifications.status

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.prinotra.app.background.notifications.NotificationChannelManager
import com.prinotra.app.background.receivers.StatusNotificationSyncReceiver
import com.prinotra.app.data.exchange.shared.BrokerApiVersionHolder
import com.prinotra.app.data.notifications.feed.awaitStatusRefreshes
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.data.notifications.storage.NotificationEntity
import com.prinotra.app.preferences.DeviceIdProvider
import com.prinotra.shared.api.ApiAvailabilityReason
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatusNotificationManagerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val dao get() = NotiCleanDatabase.getInstance(context).notificationDao()
    private val manager get() = context.getSystemService(NotificationManager::class.java)!!
    /**
     * One hour in milliseconds, so hour / 6 is ten minutes.
     */
    private val hour = 3_600_000L

    /**
     * The key combines device id and age, so each insert is a distinct row. Posted and captured
     * times are both now minus ageMs.
     */
    private fun insert(deviceId: String, ageMs: Long) = runBlocking {
        val at = System.currentTimeMillis() - ageMs
        dao.insert(
            NotificationEntity(
                notificationKey = "k$deviceId$ageMs", deviceId = deviceId, packageName = "com.example.a",
                postedAt = at, capturedAt = at, removedAt = null, groupKey = null, title = "t", text = "x",
                category = null, priority = 0, notificationStyle = null, channelId = null,
                notificationColor = null, actions = emptyList(), links = emptyList(),
            ),
        )
    }

    private fun title(id: Int): String? = shadowOf(manager).getNotification(null, id)
        ?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    /**
     * Polls for up to 10 s and then asserts, so a failure shows the last title seen.
     */
    private fun waitForTitle(id: Int, expected: String) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end && title(id) != expected) Thread.sleep(50)
        assertEquals(expected, title(id))
    }

    @Before
    fun setUp() {
        // the app's own start-up refreshes read the counts before these rows: let them post first
        awaitStatusRefreshes()
        // Emptied so that the counts come from the three rows below alone.
        runBlocking { dao.clearAll() }
        insert(DeviceIdProvider(context).getOrCreateDeviceId(), hour / 6)
        insert("peer-device", 48 * hour)
        insert("noti-clean-team", 240 * hour)
        // Waits again so that no refresh is still running when a test begins.
        awaitStatusRefreshes()
    }

    @Test
    fun showsCountsThenMinimisesWhileARepostIsActiveAndThrottles() {
        StatusNotificationManager.forceRefreshStateNotification(context)
        waitForTitle(2, "Noti-Clean · 1h: 1, 24h: 1, 7d: 2, Total: 3")
        assertEquals("noti_clean_status", shadowOf(manager).getNotification(null, 2)!!.channelId)

        // an active repost (here reusing the source id 2) shrinks it to the minimised, silent form
        manager.notify(
            "repost:com.example.a:1:<null>", 2,
            NotificationCompat.Builder(context, NotificationChannelManager.APP_REPOST_DEFAULT_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_def_app_icon).build(),
        )
        // With a notification tagged repost: active, the status notification switches to its
        // minimised form.
        StatusNotificationManager.syncVisibilityAfterRepostActivity(context)
        waitForTitle(2, "Noti-Clean · Active")
        // the repost is dismissed: its delete intent reaches the sync receiver
        manager.cancel("repost:com.example.a:1:<null>", 2)
        // Plays the copy's delete intent. setPackage keeps the broadcast inside the app, and
        // idling the main looper delivers it.
        context.sendBroadcast(Intent(StatusNotificationSyncReceiver.ACTION_REPOST_DISMISSED).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        waitForTitle(2, "Noti-Clean · 1h: 1, 24h: 1, 7d: 2, Total: 3")

        // a refresh inside the 3 s window is deferred, not dropped
        StatusNotificationManager.refreshStateNotification(context)
        Thread.sleep(300)
        insert("peer-device", 1_000)
        // This second refresh comes 300 ms after the first, so inside the window. The title is
        // still unchanged a second later. It then picks up the new 1-second-old row as 1h: 2, 24h:
        // 2, 7d: 3, Total: 4.
        StatusNotificationManager.refreshStateNotification(context)
        Thread.sleep(1_000)
        assertEquals("Noti-Clean · 1h: 1, 24h: 1, 7d: 2, Total: 3", title(2))
        waitForTitle(2, "Noti-Clean · 1h: 2, 24h: 2, 7d: 3, Total: 4")

        // a blocked broker's warning takes the counts' place in the compact form
        BrokerApiVersionHolder.recordMismatch(ApiAvailabilityReason.VERSION_INCOMPATIBLE, null)
        Thread.sleep(200)
        awaitStatusRefreshes()
        StatusNotificationManager.forceRefreshStateNotification(context)
        waitForTitle(2, "Noti-Clean · This app can no longer sync with the server. Update Noti-Clean to restore syncing across devices.")
    }

    /**
     * Clears the recorded mismatch so the next test starts with the broker counted as available.
     */
    @After
    fun tearDown() = BrokerApiVersionHolder.clearMismatchAfterSuccess()

    @Test
    fun usesTheForegroundSlotWhileTheListenerIsEnabledAndComesBackAfterBoot() {
        // Marks NotificationFeedService as an enabled notification listener. This moves the status
        // content to id 1 on the foreground channel.
        Settings.Secure.putString(
            context.contentResolver,
            "enabled_notification_listeners",
            "${context.packageName}/com.prinotra.app.background.listeners.notificationfeed.NotificationFeedService",
        )
        manager.cancelAll()
        // The MIN repost channel is deleted before the boot broadcast, so the final count of 7
        // shows what the boot path sets up.
        NotificationChannelManager.repostChannelIdFor(com.prinotra.app.preferences.RepostNotificationPriority.MIN)
            .let(manager::deleteNotificationChannel)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        waitForTitle(1, "Noti-Clean · 1h: 1, 24h: 1, 7d: 2, Total: 3")
        assertEquals("noti_clean_foreground", shadowOf(manager).getNotification(null, 1)!!.channelId)
        assertNull(shadowOf(manager).getNotification(null, 2))
        assertEquals(7, manager.notificationChannels.size)
    }
}
