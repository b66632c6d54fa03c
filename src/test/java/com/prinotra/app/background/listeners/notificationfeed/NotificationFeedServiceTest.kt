/*
 * Drives NotificationFeedService through Robolectric the way the system would. Each test builds a
 * StatusBarNotification with sbn, hands it to the created service through post, and then polls the
 * database or the NotificationManager until the expected capture, cancel or repost shows up.
 * Before posting, each test sets the device behaviour preference to store, dismiss or repost.
 * Shipped rules read from the database can still decide ahead of that behaviour, and one test
 * edits such a rule. Results are read by polling, with short sleeps before the checks that assert
 * something did not happen.
 */
package com.prinotra.app.background.listeners.notificationfeed

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinotra.app.background.receivers.DisplayOnlyNotificationActionReceiver
import com.prinotra.app.background.receivers.StatusNotificationSyncReceiver
import com.prinotra.app.data.linking.NetworkCredentialsRepository
import com.prinotra.app.data.notifications.feed.NotificationFeed
import com.prinotra.app.data.notifications.feed.startOnAFreshFeed
import com.prinotra.app.data.notifications.presets.ShippedBehaviorPresetCatalog
import com.prinotra.app.data.notifications.rules.DeviceOrigin
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.data.notifications.storage.NotificationRecord
import com.prinotra.app.preferences.BehaviorPreferenceProvider
import com.prinotra.app.preferences.RepostNotificationPriority
import com.prinotra.app.preferences.ThisDeviceNotificationBehavior
import com.prinotra.app.theme.ThemeManager
import com.prinotra.app.ui.screens.feed.NotificationOriginStripeColors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The listener service as Android drives it: created, then handed posted and removed notifications. */
@RunWith(RobolectricTestRunner::class)
class NotificationFeedServiceTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use asks NotiCleanDatabase.getInstance for the DAO instead of holding
     * one; behaviors and manager below are fetched the same way.
     */
    private val dao get() = NotiCleanDatabase.getInstance(context).notificationDao()
    private val behaviors get() = BehaviorPreferenceProvider(context)
    private val manager get() = context.getSystemService(NotificationManager::class.java)!!
    private lateinit var service: NotificationFeedService

    @Before
    fun setUp() {
        // Feed state is reset first. Then a test WorkManager is installed, whose
        // SynchronousExecutor runs work on the thread that enqueues it. The service is created
        // only after that, so anything it schedules on creation lands in the test WorkManager.
        startOnAFreshFeed()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // create() runs the service's onCreate, and get() returns the instance whose listener
        // callbacks the tests call directly.
        service = Robolectric.buildService(NotificationFeedService::class.java).create().get()
    }

    /**
     * Builds a posted notification from only the fields a test passes. The build block runs last
     * on the builder, so it can add an icon, style, action or group on top of the defaults.
     */
    private fun sbn(
        pkg: String,
        title: String?,
        text: String?,
        category: String? = null,
        ongoing: Boolean = false,
        id: Int = 7,
        build: Notification.Builder.() -> Unit = {},
    ): StatusBarNotification {
        val notification = Notification.Builder(context, "chat")
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(category)
            .setOngoing(ongoing)
            .apply(build)
            .build()
        // Package and op package are the same, the tag is null, the uid is 10123 and the user is
        // the test process's own. Android derives the notification key from user, package, id, tag
        // and uid. So two calls with the same package and id (default 7) share a key and count as
        // versions of one notification.
        return StatusBarNotification(pkg, pkg, id, null, 10123, 0, 0, notification, Process.myUserHandle(), System.currentTimeMillis())
    }

    /**
     * The notification goes into the shadow's active list before the callback runs. A later cancel
     * by the service then shows up as its key leaving service.activeNotifications.
     */
    private fun post(sbn: StatusBarNotification) {
        shadowOf(service).addActiveNotification(sbn)
        service.onNotificationPosted(sbn)
    }

    private fun records(pkg: String): List<NotificationRecord> = runBlocking { dao.getAll() }.filter { it.packageName == pkg }

    /**
     * Polls block every 50 ms for up to 10 s and returns its first non-null value, so null means
     * "not yet". Callers waiting on a condition turn false into null with if (...) true else null.
     * A timeout fails with the given description.
     */
    private fun <T : Any> waitFor(what: String, block: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            block()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * A copy is found by its tag prefix repost:<package>: among the notifications the app itself
     * has posted.
     */
    private fun repostOf(pkg: String) =
        manager.activeNotifications.firstOrNull { it.tag?.startsWith("repost:$pkg:") == true }

    @Test
    fun capturesPostedNotificationIntoTheFeedAndSkipsOwnOngoingAndRepeats() {
        behaviors.thisDeviceBehavior = ThisDeviceNotificationBehavior.STORE
        val pkg = "com.example.capture"
        val icon = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
        val posted = sbn(pkg, "Parcel", "See https://www.example.com/track/ now") {
            setLargeIcon(icon)
            setStyle(Notification.BigTextStyle().bigText("See https://www.example.com/track/ now"))
        }
        NotificationFeed.initialize(context)
        post(posted)
        // The same StatusBarNotification, with the same key, posted again at once: the count check
        // below expects it to add no row.
        post(posted) // a repeat within the dedup window
        post(sbn(context.packageName, "Own", "own notification"))
        post(sbn(pkg + ".ongoing", "Call", "ongoing", ongoing = true))

        val record = waitFor("the capture") { records(pkg).firstOrNull() }
        assertEquals("Parcel", record.title)
        assertEquals("big_text", record.notificationStyle)
        assertEquals(listOf("https://www.example.com/track"), record.links)
        assertNotNull(record.largeIconHash)
        // The icon is stored once under its hash, and the record's largeIconHash leads to a
        // resource row with bytes.
        assertTrue(runBlocking { dao.getResourceByHash(record.largeIconHash!!) }!!.content.isNotEmpty())
        waitFor("the feed") { NotificationFeed.notifications.value.firstOrNull { it.packageName == pkg } }
        // This pause gives a late second capture of the repeat time to appear, so the size of one
        // below is a real check.
        Thread.sleep(300)
        assertEquals(1, records(pkg).size)
        assertTrue(records(context.packageName).isEmpty() && records("$pkg.ongoing").isEmpty())
    }

    @Test
    fun rulesFromTheDatabaseAndTheDefaultBehaviorDecide() {
        behaviors.thisDeviceBehavior = ThisDeviceNotificationBehavior.DISMISS
        // the shipped "(!) Transport" preset ignores the transport category: nothing stored
        post(sbn("com.example.ride", "Driver", "arriving", category = Notification.CATEGORY_TRANSPORT))
        // the shipped system preset ignores notifications without title, body and actions
        post(sbn("com.example.blank", null, null))
        // no rule matches: the default behavior (dismiss) stores it and cancels the original
        val dismissed = sbn("com.example.news", "Headline", "story")
        post(dismissed)
        waitFor("the dismissed capture") { records("com.example.news").firstOrNull() }
        // The cancel shows as the key no longer being among the service's active notifications,
        // which post had filled.
        waitFor("the cancel") { if (service.activeNotifications.none { it.key == dismissed.key }) true else null }
        // The ride and blank notifications were posted first. This pause lets any late write of
        // them appear before their absence is asserted.
        Thread.sleep(500)
        assertTrue(records("com.example.ride").isEmpty())
        assertTrue(records("com.example.blank").isEmpty())
        // dismiss mode records no removal
        service.onNotificationRemoved(dismissed)
        Thread.sleep(300)
        // single() also checks that the removal added no second version.
        assertNull(records("com.example.news").single().removedAt)
    }

    @Test
    fun repostsOnTheAppChannelWithTheOriginalActionsAndRecordsTheRemoval() {
        behaviors.thisDeviceBehavior = ThisDeviceNotificationBehavior.REPOST
        behaviors.thisDeviceRepostPriority = RepostNotificationPriority.HIGH
        val pkg = "com.example.chat"
        val reply = PendingIntent.getBroadcast(context, 1, Intent("com.example.REPLY"), PendingIntent.FLAG_IMMUTABLE)
        val posted = sbn(pkg, "Ann", "Lunch?") {
            addAction(Notification.Action.Builder(null, "Reply", reply).build())
        }
        post(posted)

        val repost = waitFor("the repost") { repostOf(pkg) }
        assertTrue(service.activeNotifications.none { it.key == posted.key })
        assertEquals("noti_clean_repost_high", repost.notification.channelId)
        assertEquals("Ann", repost.notification.extras.getString(Notification.EXTRA_TITLE))
        // The copy keeps the action's label, but its intent is rewritten to the app's display-only
        // receiver. The intent carries the source key so that receiver can find the original
        // action.
        val action = repost.notification.actions.single()
        assertEquals("Reply", action.title.toString())
        val actionIntent = shadowOf(action.actionIntent).savedIntent
        assertEquals(DisplayOnlyNotificationActionReceiver.ACTION_DISPLAY_ONLY, actionIntent.action)
        assertEquals(DisplayOnlyNotificationActionReceiver::class.java.name, actionIntent.component?.className)
        assertEquals(posted.key, actionIntent.getStringExtra(DisplayOnlyNotificationActionReceiver.EXTRA_SOURCE_NOTIFICATION_KEY))
        assertEquals(
            StatusNotificationSyncReceiver.ACTION_REPOST_DISMISSED,
            shadowOf(repost.notification.deleteIntent).savedIntent.action,
        )
        val open = shadowOf(repost.notification.contentIntent).savedIntent
        assertEquals(posted.key, open.getStringExtra("extra_feed_filter_notification_key"))
        assertNotNull(open.getStringExtra("extra_feed_filter_device_id"))

        assertEquals(NotificationOriginStripeColors.accentArgb(DeviceOrigin.LOCAL, ThemeManager.currentTheme), repost.notification.color)

        // tapping the copy's action fires the original action and removes the copy
        var replied = 0
        // Plays the source app: it counts the original REPLY broadcast that the copy's action
        // should trigger.
        context.registerReceiver(
            object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { replied++ } },
            IntentFilter("com.example.REPLY"),
            Context.RECEIVER_EXPORTED,
        )
        // The copy's intent goes to the display-only receiver, which sends the original intent.
        // Idling the main looper delivers both broadcasts. One reply therefore proves the whole
        // chain, and the copy is expected to be gone afterwards.
        action.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, replied)
        assertNull(repostOf(pkg))

        // the same content posted again (after the dedup window) is stored but not reposted
        Thread.sleep(1100)
        // Same key and content again: this is stored as a second version, but no new copy appears
        // on screen.
        post(posted)
        waitFor("the second version") { if (records(pkg).size == 2) true else null }
        Thread.sleep(500)
        assertNull(repostOf(pkg))

        // the removal is recorded as a new version with removedAt
        service.onNotificationRemoved(posted)
        waitFor("the removal") { records(pkg).firstOrNull { it.removedAt != null } }
    }

    @Test
    fun aRepostedChildClearsTheSourceGroupSummaryThatThePresetIgnores() {
        behaviors.thisDeviceBehavior = ThisDeviceNotificationBehavior.REPOST
        val pkg = "com.example.mail"
        // the shipped "Group Notifications" preset ignores the summary: it stays and nothing is stored
        val summary = sbn(pkg, "Mail", "2 new", id = 8) { setGroup("g").setGroupSummary(true) }
        post(summary)
        // another group's summary of the same app stays, with the children it stands for
        val otherSummary = sbn(pkg, "Mail", "1 new", id = 10) { setGroup("h").setGroupSummary(true) }
        post(otherSummary)
        post(sbn(pkg, "Ann", "Hi", id = 9) { setGroup("g") })
        waitFor("the repost") { repostOf(pkg) }
        // Reposting the child of group g clears that group's summary, while the summary of group h
        // stays. Only the child is stored.
        assertTrue(service.activeNotifications.none { it.key == summary.key })
        assertTrue(service.activeNotifications.any { it.key == otherSummary.key })
        assertEquals(listOf("Ann"), records(pkg).map { it.title })
    }

    /** The shipped "Message • Local" rule (store, force out) matches local notifications of the message category. */
    private fun message(pkg: String, text: String) = sbn(pkg, "Ann", text, category = Notification.CATEGORY_MESSAGE)

    @Test
    fun updateAndRemovalOfAKeptNotificationAreStoredAndCaptureGoesOn() {
        behaviors.thisDeviceBehavior = ThisDeviceNotificationBehavior.STORE
        runBlocking {
            // single() fails unless exactly one stored rule has the shipped local-message id. That
            // rule is saved back with keepUntilManual set, so captures it matches should carry the
            // flag.
            val rule = dao.listSpecificBehaviorsWithFilters().single { it.behavior.id == ShippedBehaviorPresetCatalog.DEFAULT_LOCAL_MSG_BEHAVIOR_ID }
            dao.upsertSpecificBehavior(rule.behavior.copy(keepUntilManual = true))
        }
        val pkg = "com.example.sms"
        val first = message(pkg, "Hi")
        post(first)
        waitFor("the kept first version") { records(pkg).firstOrNull()?.takeIf { it.keepUntilManual } }
        Thread.sleep(1100) // past the listener's dedup window for this key
        // Same package and default id 7 as the first post, so the same key: the new text becomes a
        // second version.
        post(message(pkg, "Hi again"))
        waitFor("the update") { if (records(pkg).size == 2) true else null }
        service.onNotificationRemoved(first)
        waitFor("the removal") { records(pkg).firstOrNull { it.removedAt != null } }
        // A capture of another app afterwards shows the listener still works after removing a kept
        // notification.
        post(sbn("com.example.news", "Headline", "story"))
        waitFor("a later capture of another app") { records("com.example.news").firstOrNull() }
    }

    @Test
    fun forceOutRuleQueuesItsNotificationAtPriorityZero() {
        behaviors.thisDeviceBehavior = ThisDeviceNotificationBehavior.STORE
        // Creates network credentials, after which both captures are expected to be queued as
        // outbound envelopes.
        NetworkCredentialsRepository(context).create()
        post(message("com.example.sms", "Hi"))
        post(sbn("com.example.news", "Headline", "story"))
        val priorities = waitFor("both queued envelopes") {
            // An id is null until its package has exactly one row. A null id or a not-yet-queued
            // id keeps the wait going, so the wait returns only when both envelopes exist.
            val ids = listOf("com.example.sms", "com.example.news").map { records(it).singleOrNull()?.id }
            val queued = runBlocking { dao.observeFeedEnvelopeSummaries().first() }.associate { it.notificationId to it.envelopePriority }
            ids.map { queued[it] }.takeIf { p -> p.all { it != null } }
        }
        // The message matched by the force-out rule is queued at priority 0, and the plain news
        // notification at 1.
        assertEquals(listOf(0, 1), priorities)
    }
}
