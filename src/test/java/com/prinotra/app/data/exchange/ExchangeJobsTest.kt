/*
 * Runs the exchange path end to end in one Robolectric process, with two DeviceContext instances
 * standing in for two phones and the broker stub as the server. Each test starts from a reset
 * stub. The helpers create and register a network on A, carry B through the join request and
 * completion codes, and ingest a captured notification on A. OutboundQueueProcessor then publishes
 * the queued envelopes, InboundPollingProcessor on B fetches and stores them, and the assertions
 * read both the local DAO and the stub's state. The notification database is one process-wide
 * instance, so every switch between devices goes through useDatabaseOf.
 */
package com.prinotra.app.data.exchange

import android.app.Application
import com.prinotra.app.data.notifications.feed.forgetDatabase
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.prinotra.app.config.AppProperties
import com.prinotra.app.data.exchange.inbound.InboundPollingProcessor
import com.prinotra.app.data.exchange.outbound.BrokerOutboundPublishClient
import com.prinotra.app.data.exchange.outbound.OutboundPublishClient
import com.prinotra.app.data.exchange.outbound.OutboundPublishResult
import com.prinotra.app.data.exchange.outbound.OutboundQueueProcessor
import com.prinotra.app.data.exchange.shared.BrokerPublishRequestDto
import com.prinotra.app.data.exchange.shared.ExchangePayloadCipher
import com.prinotra.app.data.linking.JoinPayloadParseResult
import com.prinotra.app.data.linking.NetworkCredentials
import com.prinotra.app.data.linking.NetworkCredentialsRepository
import com.prinotra.app.data.linking.applyLinkFinalizePayload
import com.prinotra.app.data.linking.createJoinRequestPayload
import com.prinotra.app.data.linking.createLinkFinalizePayload
import com.prinotra.app.data.linking.parseJoinPayload
import com.prinotra.app.data.linking.HttpBrokerBootstrapClient
import com.prinotra.app.data.notifications.capture.NotificationEvent
import com.prinotra.app.data.notifications.ingest.NotificationIngestionService
import com.prinotra.app.data.notifications.storage.NotiCleanDatabase
import com.prinotra.app.data.notifications.storage.NotificationDao
import com.prinotra.app.preferences.DeviceIdProvider
import com.prinotra.app.preferences.LinkingPreferenceProvider
import com.prinotra.app.ui.screens.settings.linking.runBrokerBootstrap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Linking, sending and receiving between two devices through the broker stub. */
@RunWith(RobolectricTestRunner::class)
class ExchangeJobsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val deviceA = DeviceContext(app, "a_")
    private val deviceB = DeviceContext(app, "b_")

    /** The database is a process-wide singleton; a device switch opens the other device's file. */
    private fun useDatabaseOf(device: Context): NotificationDao {
        // Closing the open instance first is what makes getInstance open the new device's prefixed
        // file; without it, B would read and write A's rows.
        forgetDatabase()
        return NotiCleanDatabase.getInstance(device).notificationDao()
    }

    /**
     * Runs the settings screen's bootstrap and returns the error state it leaves behind: null on
     * success, a message on refusal. The state starts at "unset", so a bootstrap that never writes
     * it also fails assertNull. The lambda passed in returns its second argument, the fallback,
     * unchanged.
     */
    private fun register(device: Context, credentials: NetworkCredentials): String? = runBlocking {
        val error = mutableStateOf<String?>("unset")
        runBrokerBootstrap(device, credentials, { _, fallback -> fallback }, HttpBrokerBootstrapClient(), error)
        error.value
    }

    /** A creates and registers a network; B joins it by the pasted request and completion codes. */
    private fun linkTwoDevices(): NetworkCredentials {
        // A must register before B, because the test later expects the broker's device list in the
        // order A, B.
        val created = NetworkCredentialsRepository(deviceA).create()
        assertNull(register(deviceA, created))
        val request = parseJoinPayload(createJoinRequestPayload(deviceB)) as JoinPayloadParseResult.RequestMessage
        // A answers B's request with a completion code that carries the network credentials; a
        // null result fails the test at the !!.
        val completion = createLinkFinalizePayload(request.payload, created)!!
        val finalize = parseJoinPayload(completion) as JoinPayloadParseResult.FinalizeMessage
        val joined = applyLinkFinalizePayload(deviceB, finalize.payload)!!
        // B has to end up with credentials equal to A's, since both sides encrypt and decrypt
        // envelopes with the same network key.
        assertEquals(created, joined)
        NetworkCredentialsRepository(deviceB).save(joined)
        assertNull(register(deviceB, joined))
        return joined
    }

    /**
     * Ingests one chat notification on A with a single link and A's device ID. Only the title
     * varies between calls, and the link is the part the too-large fallback later drops.
     */
    private fun captureOnA(networkId: String, title: String) = runBlocking {
        val now = System.currentTimeMillis()
        NotificationIngestionService(deviceA).ingest(
            NotificationEvent(
                key = "0|com.example.chat|1|null|10", packageName = "com.example.chat", title = title,
                text = "See you at eight", postedAt = now, capturedAt = now, removedAt = null, groupKey = null,
                actions = listOf("Reply"), appIcon = null, notificationColor = null, largeIcon = null,
                bigPicture = null, notificationStyle = null, channelId = "chat",
                links = listOf("https://example.com/a"), deviceId = DeviceIdProvider(deviceA).getOrCreateDeviceId()
            ),
            networkId = networkId,
        )
    }

    @Before
    fun resetBroker() {
        // Resetting the stub before each test means the counts read from /_test/state come only
        // from this test's traffic.
        BrokerStub.call("/_test/reset", "{}")
    }

    @After
    fun closeDatabase() {
        // Ends on the app's own unprefixed database, so the next test class does not inherit a
        // device file.
        useDatabaseOf(app)
    }

    @Test
    fun linkedDevicesExchangeACapturedNotification() {
        val network = linkTwoDevices()
        val idA = DeviceIdProvider(deviceA).getOrCreateDeviceId()
        val idB = DeviceIdProvider(deviceB).getOrCreateDeviceId()
        assertEquals(listOf(idA, idB), BrokerStub.network(network.networkId)["devices"].asJsonArray.map { it.asString })

        // With the device name switched on, A's outbound payload carries "Phone A", which B stores
        // as sourceDeviceName.
        LinkingPreferenceProvider(deviceA).apply { setIncludeDeviceName(true); setOutboundDeviceName("Phone A") }
        val daoA = useDatabaseOf(deviceA)
        captureOnA(network.networkId, "Dinner")
        // One tick publishes the single queued envelope, and the stub then counts one envelope for
        // the network.
        runBlocking { OutboundQueueProcessor(deviceA).processTick() }
        assertEquals(1, BrokerStub.network(network.networkId)["envelopes"].asInt)
        // The published envelope is acked and not sent again, even by a forced retry.
        assertEquals(1, runBlocking { daoA.observeOutboundQueueHomeMetrics(network.networkId).first() }.acked)
        assertEquals(0, runBlocking { OutboundQueueProcessor(deviceA).processTick(forceRetryFailedNow = true) })

        val daoB = useDatabaseOf(deviceB)
        assertEquals(1, runBlocking { InboundPollingProcessor(deviceB).processTick() })
        val received = runBlocking { daoB.getAll() }.single()
        assertEquals("Dinner", received.title)
        assertEquals(idA, received.deviceId)
        assertEquals("Phone A", received.sourceDeviceName)
        // The broker records B's acknowledgement under B's device ID, with one entry for the one
        // envelope received.
        assertEquals(1, BrokerStub.network(network.networkId)["acked"].asJsonObject[idB].asJsonArray.size())
        // Acknowledged envelopes are not delivered again.
        assertEquals(0, runBlocking { InboundPollingProcessor(deviceB).processTick() })
    }

    @Test
    fun tooLargeRejectionFallsBackTransientErrorBacksOffAndRefusalIsRejected() {
        // The network is created but never registered, so the broker refuses it later on. The
        // first two publishes use stubbed clients and never reach the broker.
        val network = NetworkCredentialsRepository(deviceA).create()
        val dao = useDatabaseOf(deviceA)
        captureOnA(network.networkId, "Report")
        val published = mutableListOf<BrokerPublishRequestDto>()
        // Rejects the first publish as too large and accepts every later one, recording each
        // request so its payload can be decrypted below.
        val tooLargeOnce = object : OutboundPublishClient {
            override suspend fun publish(request: BrokerPublishRequestDto): OutboundPublishResult {
                published += request
                return if (published.size == 1) OutboundPublishResult.Rejected("HTTP 413 request entity too large")
                else OutboundPublishResult.Accepted
            }
        }
        runBlocking { OutboundQueueProcessor(deviceA, tooLargeOnce).processTick() }
        // Decrypting both attempts shows that the rejection led to a second publish of the same
        // notification within the same tick.
        val payloads = published.map { JsonParser.parseString(ExchangePayloadCipher.decrypt(it.payload, network.privateKey)!!).asJsonObject }
        assertEquals(2, payloads.size)
        assertEquals(1, payloads[0]["links"].asJsonArray.size())
        assertEquals(0, payloads[1]["links"].asJsonArray.size())

        captureOnA(network.networkId, "Second")
        val unreachable = object : OutboundPublishClient {
            override suspend fun publish(request: BrokerPublishRequestDto) = OutboundPublishResult.RetryableError("timeout")
        }
        // The tick counts one envelope attempted: Report was already accepted, so only Second is
        // sent, and it fails as retryable.
        assertEquals(1, runBlocking { OutboundQueueProcessor(deviceA, unreachable).processTick() })
        // The failed envelope waits out its backoff: the next tick finds nothing to send.
        assertEquals(0, runBlocking { OutboundQueueProcessor(deviceA, unreachable).processTick() })
        assertTrue(runBlocking { dao.countPendingOutboundEnvelopes() } >= 1)

        // The broker refuses a network it does not know: that envelope is recorded rejected.
        captureOnA(network.networkId, "Third")
        // The real broker client publishes Third; Second is still inside its backoff and is not
        // retried.
        runBlocking { OutboundQueueProcessor(deviceA).processTick() }
        val states = runBlocking { dao.observeOutboundQueueHomeMetrics(network.networkId).first() }
        // Report is acked, Third is rejected, and Second is failed, still waiting for its retry.
        assertEquals(listOf(1, 1, 1), listOf(states.acked, states.rejected, states.failed))
    }

    @Test
    fun undecryptableEnvelopeIsRecordedFailedAndNotAcknowledged() {
        val network = linkTwoDevices()
        val idA = DeviceIdProvider(deviceA).getOrCreateDeviceId()
        val result = runBlocking {
            // Publishes an envelope whose payload was never encrypted straight to the broker,
            // under key bad-1 and A's device ID. Because the broker accepts it, the failure shows
            // up only on B.
            BrokerOutboundPublishClient().publish(BrokerPublishRequestDto(network.networkId, idA, "bad-1", 1, "{\"plain\":true}"))
        }
        assertEquals(OutboundPublishResult.Accepted, result)

        val daoB = useDatabaseOf(deviceB)
        // The tick counts only the envelopes it stored, so an undecryptable one yields 0.
        assertEquals(0, runBlocking { InboundPollingProcessor(deviceB).processTick() })
        assertEquals(listOf("bad-1"), runBlocking { daoB.listFailedInboundEnvelopeKeys(network.networkId) })
        assertFalse(BrokerStub.network(network.networkId)["acked"].asJsonObject.has(DeviceIdProvider(deviceB).getOrCreateDeviceId()))
        assertTrue(runBlocking { daoB.getAll() }.isEmpty())
    }

    @Test
    fun registrationWithAnotherKeyForTheNetworkIsRejected() {
        val network = NetworkCredentialsRepository(deviceA).create()
        assertNull(register(deviceA, network))
        // B's own network brings a different key pair; putting A's network ID on it produces a
        // registration whose key does not match the one already registered.
        val other = NetworkCredentialsRepository(deviceB).create()
        val error = register(deviceB, other.copy(networkId = network.networkId))
        // The app's own text, with the broker's reason after it.
        assertTrue(error, error!!.startsWith("Broker rejected registration for this network. ("))
    }
}
