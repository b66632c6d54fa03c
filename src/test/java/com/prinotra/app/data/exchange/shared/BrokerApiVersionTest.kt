package com.prinotra.app.data.exchange.shared

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.prinotra.app.background.workers.exchange.ExchangeRunnerWorker
import com.prinotra.app.config.BrokerConfigFetcher
import com.prinotra.app.data.exchange.BrokerStub
import com.prinotra.app.data.exchange.outbound.BrokerCapacityClient
import com.prinotra.shared.api.ApiAvailabilityReason
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Broker health and API-version state against stubs/broker, with the grace record. */
@RunWith(RobolectricTestRunner::class)
class BrokerApiVersionTest {
    private val context: Application = ApplicationProvider.getApplicationContext()

    private fun waitUntil(condition: () -> Boolean) {
        // The test polls every 50 ms for up to 15 s, because the grace store is written off the
        // test thread. The final assert fails the test on timeout.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end && !condition()) Thread.sleep(50)
        assertTrue(condition())
    }

    @After
    fun restore() {
        // The stub's health and the process-wide holder are both reset, so later tests don't start
        // blocked.
        BrokerStub.call("/_test/reset", "{}")
        BrokerApiVersionHolder.clearMismatchAfterSuccess()
    }

    @Test
    fun unsupportedVersionBlocksSyncStartsGraceAndA2xxLiftsIt() {
        BrokerStub.call("/_test/health", """{"status":"ok","apiVersion":"2.0","supportedApiVersions":["2.0"],"supportedApiPathVersions":["v2"]}""")
        runBlocking { BrokerApiVersionHolder.bootstrapFromHealthIfMismatch() }
        assertEquals(ApiAvailabilityReason.VERSION_INCOMPATIBLE, BrokerApiVersionHolder.state.value.unavailabilityReason)
        // NotiCleanApplication started the grace coordinator: the first sighting is stored.
        val store = BrokerApiUnsupportedGraceStore(context)
        waitUntil { store.firstSeenAtEpochMs != null }
        val worker = TestListenableWorkerBuilder<ExchangeRunnerWorker>(context).build()
        // The worker still reports success while sync is blocked.
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })

        // An empty body restores the stub's default health. The next successful call clears the
        // mismatch and then the grace record.
        BrokerStub.call("/_test/health", "{}")
        assertNotNull(runBlocking { BrokerCapacityClient().fetchOutboundBatchSize() })
        assertFalse(BrokerApiVersionHolder.isSyncBlocked)
        waitUntil { store.firstSeenAtEpochMs == null }
    }

    @Test
    fun a406FromTheBrokerIsReadAsVersionIncompatible() {
        // The broker now accepts only 2.0, so it answers the app's own 1.0 config request with 406.
        BrokerStub.call("/_test/health", """{"status":"ok","apiVersion":"2.0","supportedApiVersions":["2.0"]}""")
        // A 406 gives no config and marks the broker version-incompatible.
        assertNull(runBlocking { BrokerConfigFetcher.fetchConfigOrNull() })
        assertEquals(ApiAvailabilityReason.VERSION_INCOMPATIBLE, BrokerApiVersionHolder.state.value.unavailabilityReason)
    }

    @Test
    fun graceCountsCalendarDays() {
        // Each day is taken at 23:30 UTC, so one hour later already falls on the next calendar
        // day.
        val day = { d: Int -> LocalDate.of(2026, 3, d).atTime(23, 30).toInstant(ZoneOffset.UTC).toEpochMilli() }
        // The same day leaves all 10 days. One hour later crosses midnight and leaves 9. Ten days
        // on, grace has expired. With no first sighting there is no grace phase.
        assertEquals(BrokerApiUnsupportedGrace.Phase.Grace(10), BrokerApiUnsupportedGrace.evaluate(day(1), day(1), ZoneOffset.UTC, 10))
        assertEquals(BrokerApiUnsupportedGrace.Phase.Grace(9), BrokerApiUnsupportedGrace.evaluate(day(1), day(1) + 3_600_000, ZoneOffset.UTC, 10))
        assertEquals(BrokerApiUnsupportedGrace.Phase.Expired, BrokerApiUnsupportedGrace.evaluate(day(1), day(11), ZoneOffset.UTC, 10))
        assertEquals(BrokerApiUnsupportedGrace.Phase.None, BrokerApiUnsupportedGrace.evaluate(null, day(11), ZoneOffset.UTC, 10))
    }
}
