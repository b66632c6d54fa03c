/*
 * Checks the four periodic clean-up jobs that creating NotificationFeedService schedules as unique
 * work: retention, version, resource and outbound envelope clean-up. setUp installs a test
 * WorkManager with a synchronous executor, empties the database and sets 7 retention days. Only
 * then is the service created, so its scheduling finds both in place. Each test writes rows
 * directly through the DAO. runUnique then marks one job's period as met and polls the database
 * until the expected rows are gone.
 */
package com.prinotra.app.background.workers.retention

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.prinotra.app.background.listeners.notificationfeed.NotificationFeedService
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.data.notifications.storage.NotificationEntity
import com.prinotra.app.data.notifications.storage.OutboundEnvelopeEntity
import com.prinotra.app.data.notifications.storage.ResourceEntity
import com.prinotra.app.preferences.RetentionPreferenceProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The clean-up workers as the listener service schedules them, run by WorkManager's test driver. */
@RunWith(RobolectricTestRunner::class)
class CleanupWorkersTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val dao get() = NotiCleanDatabase.getInstance(context).notificationDao()
    private val day = TimeUnit.DAYS.toMillis(1)

    /**
     * Returns the new row id. The title equals the key so rows stay easy to tell apart.
     */
    private fun insert(key: String, ageMs: Long, deviceId: String = "dev-1", largeIconHash: String? = null): Long = runBlocking {
        val at = System.currentTimeMillis() - ageMs
        dao.insert(
            NotificationEntity(
                notificationKey = key, deviceId = deviceId, packageName = "com.example.w",
                postedAt = at, capturedAt = at, removedAt = null, groupKey = null, title = key, text = "x",
                category = null, priority = 0, notificationStyle = null, channelId = null,
                notificationColor = null, actions = emptyList(), links = emptyList(), largeIconHash = largeIconHash,
            ),
        )
    }

    private fun keys() = runBlocking { dao.getAll() }.map { it.notificationKey }

    /** Runs the unique periodic work once through the test driver and waits until it is done. */
    private fun runUnique(name: String, done: () -> Boolean) {
        val workManager = WorkManager.getInstance(context)
        // single() requires exactly one work item under the name, and it must be ENQUEUED:
        // scheduled by the service and waiting for its period.
        val info = workManager.getWorkInfosForUniqueWork(name).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        // Lets the periodic work run now instead of after its interval; it then runs on the
        // synchronous executor.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setPeriodDelayMet(info.id)
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end && !done()) Thread.sleep(50)
        assertTrue("$name did not do its deletions", done())
    }

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        runBlocking { dao.clearAll() }
        RetentionPreferenceProvider(context).setRetentionDays(7L)
        Robolectric.buildService(NotificationFeedService::class.java).create()
    }

    @Test
    fun retentionDeletesWhatIsOlderThanTheUsersRetentionDays() {
        // With 7 retention days, the 8-day row is past the limit and the 6-day row is not.
        insert("old", 8 * day)
        insert("recent", 6 * day)
        runUnique("notification_retention_cleanup") { keys() == listOf("recent") }
        // the user shortens the retention in settings: the next run takes the new days
        NotificationRetentionScheduler.updateRetention(context, 5L)
        runUnique("notification_retention_cleanup") { keys().isEmpty() }
    }

    @Test
    fun versionCleanupKeepsTheNewestVersionAndSetsTheDebounceRate() {
        // Three versions of one key from one device, 300, 200 and 100 ms old. The newest id is
        // kept to check which version survives.
        insert("chatty", 300)
        insert("chatty", 200)
        val newest = insert("chatty", 100)
        insert("quiet", 5 * day)
        runUnique("notification_version_cleanup") { keys().count { it == "chatty" } == 1 }
        // The order is getAll's. quiet has a single version, so the version clean-up leaves it
        // alone.
        assertEquals(listOf("quiet", "chatty"), keys())
        // The job also stores a debounce rate for the chatty stream on dev-1, expected above 1
        // after this burst.
        val rate = runBlocking { dao.getLatestStreamDebounceRate("chatty", "dev-1") }!!
        assertTrue("rate $rate", rate > 1)
        assertEquals(newest, runBlocking { dao.getAll() }.last().id)
    }

    @Test
    fun resourceAndEnvelopeCleanupDeleteUnusedRows() = runBlocking {
        // Both resources are 31 days old by creation and last use. Only the one no notification
        // references through largeIconHash is expected to go.
        val old = System.currentTimeMillis() - 31 * day
        fun resource(hash: String) = ResourceEntity(
            hash = hash, content = byteArrayOf(1, 2), mimeType = "image/png", byteSize = 2, createdAt = old, lastUsedAt = old,
        )
        dao.insertResourceIgnore(resource("unused"))
        dao.insertResourceIgnore(resource("used"))
        insert("with-icon", 0, largeIconHash = "used")
        runUnique("resource_cleanup") { runBlocking { dao.getResourceByHash("unused") == null } }
        assertTrue(dao.getResourceByHash("used") != null)

        // Defaults to a pending row created at the old time.
        fun envelope(networkId: String, key: String, notificationId: Long?, state: String = "pending", createdAt: Long = old) =
            OutboundEnvelopeEntity(
                networkId = networkId, envelopeKey = key, notificationId = notificationId, state = state,
                attemptCount = 0, nextRetryAt = 0, inFlightUntil = null, lastAttemptAt = null,
                outboundLastFallbackTier = null, error = null, createdAt = createdAt,
            )
        // Two of the three envelopes are pending and one is failed. The wait ends once a single
        // pending row is left, and the count covers pending rows only.
        dao.insertOutboundEnvelope(envelope("net", "orphan", null, createdAt = System.currentTimeMillis()))
        // stale rows of a network that is not the current one go; failed ones stay
        dao.insertOutboundEnvelope(envelope("old-net", "stale", insert("stale", 0)))
        dao.insertOutboundEnvelope(envelope("old-net", "kept", insert("kept", 0), state = "failed"))
        runUnique("envelope_cleanup") { runBlocking { dao.countPendingOutboundEnvelopes() } == 1 }
    }
}
