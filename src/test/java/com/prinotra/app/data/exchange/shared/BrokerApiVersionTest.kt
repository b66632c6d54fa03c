/*
 * Drives broker API-version handling on the host runner: a stubbed health answer or a 406 puts
 * BrokerApiVersionHolder into a version-incompatible state, and the grace coordinator then stores
 * a first-sighting time in BrokerApiUnsupportedGraceStore. The tests check that the exchange
 * worker still reports success while sync is blocked. They check that a later successful broker
 * call lifts the block and clears that record, that an earlier stored sighting survives app start,
 * and that grace is counted in calendar days.
 */
package com.prinotra.app.data.exchange.shared

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.prinotra.app.MainActivity
import com.prinotra.app.background.workers.exchange.ExchangeRunnerWorker
import com.prinotra.app.config.BrokerConfigFetcher
import com.prinotra.app.data.exchange.BrokerStub
import com.prinotra.app.data.exchange.outbound.BrokerCapacityClient
import com.prinotra.app.preferences.AnalyticsPreferenceProvider
import com.prinotra.shared.api.ApiAvailabilityReason
import com.prinotra.stubs.host.HostTestRunner
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Broker health and API-version state against stubs/broker, with the grace record. */
@RunWith(HostTestRunner::class)
class BrokerApiVersionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()

    /**
     * Polls every 50 ms for up to 15 seconds, then asserts the condition once more, so a timeout
     * fails the test instead of returning quietly.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end && !condition()) Thread.sleep(50)
        assertTrue(condition())
    }

    /**
     * Records the consent prompt as already shown before the activity is launched.
     */
    private fun answerConsentBeforehand() = AnalyticsPreferenceProvider(context).markConsentPromptShown()

    @After
    fun restore() {
        // Resetting both the stub and the holder keeps one test's version state from leaking into
        // the next.
        BrokerStub.call("/_test/reset", "{}")
        BrokerApiVersionHolder.clearMismatchAfterSuccess()
    }

    @Test
    fun unsupportedVersionBlocksSyncStartsGraceAndA2xxLiftsIt() {
        BrokerStub.call("/_test/health", """{"status":"ok","apiVersion":"2.0","supportedApiVersions":["2.0"],"supportedApiPathVersions":["v2"]}""")
        // The stub now supports only API 2.0 and path v2, so bootstrapping from health finds a
        // mismatch with the app's version.
        runBlocking { BrokerApiVersionHolder.bootstrapFromHealthIfMismatch() }
        assertEquals(ApiAvailabilityReason.VERSION_INCOMPATIBLE, BrokerApiVersionHolder.state.value.unavailabilityReason)
        // NotiCleanApplication started the grace coordinator: the first sighting is stored.
        val store = BrokerApiUnsupportedGraceStore(context)
        waitUntil { store.firstSeenAtEpochMs != null }
        // The worker must still finish with success while sync is blocked, so WorkManager treats
        // the run as done rather than retrying it.
        val worker = TestListenableWorkerBuilder<ExchangeRunnerWorker>(context).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })

        // With the health override emptied, the capacity request succeeds. That success must lift
        // the block at once and clear the stored sighting, which happens asynchronously.
        BrokerStub.call("/_test/health", "{}")
        assertNotNull(runBlocking { BrokerCapacityClient().fetchOutboundBatchSize() })
        assertFalse(BrokerApiVersionHolder.isSyncBlocked)
        waitUntil { store.firstSeenAtEpochMs == null }
    }

    @Test
    fun a406FromTheBrokerIsReadAsVersionIncompatible() {
        // The broker now accepts only 2.0, so it answers the app's own 1.0 config request with 406.
        BrokerStub.call("/_test/health", """{"status":"ok","apiVersion":"2.0","supportedApiVersions":["2.0"]}""")
        assertNull(runBlocking { BrokerConfigFetcher.fetchConfigOrNull() })
        assertEquals(ApiAvailabilityReason.VERSION_INCOMPATIBLE, BrokerApiVersionHolder.state.value.unavailabilityReason)
    }

    @Test
    fun aSightingStoredBeforeTheAppStartsStillCountsFromItsDay() {
        answerConsentBeforehand()
        val store = BrokerApiUnsupportedGraceStore(context)
        // 20 days back is 20 × 24 × 3,600,000 = 1,728,000,000 ms before now.
        val firstSeen = System.currentTimeMillis() - 20L * 24 * 3_600_000
        store.recordFirstSeenIfAbsent(firstSeen)
        // A start as onCreate makes it, then the main window, both before any broker answer.
        BrokerApiUnsupportedGraceCoordinator.start(context)
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            compose.waitForIdle()
            // The pause gives the coordinator time to act, so the next assertion shows that the
            // stored day was kept, not overwritten.
            Thread.sleep(500)
            assertEquals(firstSeen, store.firstSeenAtEpochMs)
            BrokerStub.call("/_test/health", """{"status":"ok","apiVersion":"2.0","supportedApiVersions":["2.0"],"supportedApiPathVersions":["v2"]}""")
            runBlocking { BrokerApiVersionHolder.bootstrapFromHealthIfMismatch() }
            // Waiting for the update banner confirms the mismatch reached the UI before checking
            // that the old sighting was not replaced.
            compose.waitUntil(15_000) { compose.onAllNodesWithText("Update it to keep syncing", substring = true).fetchSemanticsNodes().isNotEmpty() }
            assertEquals(firstSeen, store.firstSeenAtEpochMs)
        }
    }

    @Test
    fun a406ListingSeveralVersionsKeepsTheWholeList() {
        BrokerStub.call("/_test/health", """{"status":"ok","apiVersion":"3.0","supportedApiVersions":["2.0","3.0"],"supportedApiPathVersions":["v1","v2"]}""")
        assertNull(runBlocking { BrokerConfigFetcher.fetchConfigOrNull() })
        // The message keeps every supported version, joined with ", ", not only the server's
        // current one.
        assertEquals("Broker API 1.0 is not supported (server=3.0, supported=2.0, 3.0).", BrokerApiVersionHolder.state.value.message)
    }

    @Test
    fun graceCountsCalendarDays() {
        // Each day(d) is 23:30 UTC on 1–11 March, so adding one hour crosses into the next
        // calendar day.
        val day = { d: Int -> LocalDate.of(2026, 3, d).atTime(23, 30).toInstant(ZoneOffset.UTC).toEpochMilli() }
        // Same instant as the first sighting, so all 10 grace days remain.
        assertEquals(BrokerApiUnsupportedGrace.Phase.Grace(10), BrokerApiUnsupportedGrace.evaluate(day(1), day(1), ZoneOffset.UTC, 10))
        // One hour later is 00:30 on 2 March, a new calendar day, so 9 remain even though under a
        // day has passed.
        assertEquals(BrokerApiUnsupportedGrace.Phase.Grace(9), BrokerApiUnsupportedGrace.evaluate(day(1), day(1) + 3_600_000, ZoneOffset.UTC, 10))
        // Ten calendar days after 1 March, the grace of 10 is used up.
        assertEquals(BrokerApiUnsupportedGrace.Phase.Expired, BrokerApiUnsupportedGrace.evaluate(day(1), day(11), ZoneOffset.UTC, 10))
        // With no stored sighting, there is no grace phase at all.
        assertEquals(BrokerApiUnsupportedGrace.Phase.None, BrokerApiUnsupportedGrace.evaluate(null, day(11), ZoneOffset.UTC, 10))
    }
}
