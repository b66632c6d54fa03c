/*
 * Renders LinkingSettingsScreen for one of two device contexts and checks results in stored
 * credentials and the broker stub's state, not only on screen. Codes travel between the devices
 * through the system clipboard or a faked scanner result. The counterpart's side of each exchange
 * is computed with the payload functions.
 */
package com.prinotra.app.ui.screens.settings.linking

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.zxing.client.android.Intents
import com.prinotra.app.data.exchange.BrokerStub
import com.prinotra.app.data.exchange.DeviceContext
import com.prinotra.app.data.linking.JoinPayloadParseResult
import com.prinotra.app.data.linking.NetworkCredentialsRepository
import com.prinotra.app.data.linking.applyLinkFinalizePayload
import com.prinotra.app.data.linking.createJoinRequestPayload
import com.prinotra.app.data.linking.createLinkFinalizePayload
import com.prinotra.app.data.linking.parseJoinPayload
import com.prinotra.app.preferences.DeviceIdProvider
import com.prinotra.app.preferences.LinkingPreferenceProvider
import com.prinotra.app.preferences.LocalDevelopersModeEnabled
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The linking overlay against stubs/broker; the other device is driven through the linking code. */
@RunWith(RobolectricTestRunner::class)
class LinkingSettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The activity only hosts the composition and owns the clipboard and the started-activity
     * shadow; the screen itself is given deviceA or deviceB as its context through show.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * The tests rely on the two contexts keeping separate state: deviceB has no network until a
     * completion code is applied to it, and each has its own device id.
     */
    private val deviceA = DeviceContext(activity, "screen_a_")
    private val deviceB = DeviceContext(activity, "screen_b_")
    private val clipboard get() = activity.getSystemService(ClipboardManager::class.java)!!

    /**
     * setContent replaces the whole composition, so a second call rebuilds the screen and it reads
     * the stored network again; developersMode reaches the screen only through
     * LocalDevelopersModeEnabled.
     */
    private fun show(device: Context, developersMode: Boolean = false) {
        activity.setContent {
            CompositionLocalProvider(LocalDevelopersModeEnabled provides developersMode) {
                LinkingSettingsScreen(context = device, onNavigateBack = {})
            }
        }
        compose.waitForIdle()
    }

    // The page scrolls: bring each control into the window before touching it, as a user would.
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick().also { compose.waitForIdle() }

    /**
     * Substring match, so a line that carries more text, such as "Active until" followed by a
     * date, still counts; waitUntil throws a timeout after 10 seconds, failing the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Before
    fun resetBroker() {
        BrokerStub.call("/_test/reset", "{}")
    }

    @Test
    fun createRegisterAndLinkAnotherDeviceByPastedCode() {
        show(deviceA)
        click("Create a new network")
        waitFor("Created a new network.")
        val network = NetworkCredentialsRepository(deviceA).load()!!
        // The broker lookup can throw until the network is registered there, so this polls instead
        // of reading once.
        compose.waitUntil(10_000) { runCatching { BrokerStub.network(network.networkId) }.isSuccess }
        // single() also fails if the broker lists no device or more than one, so this checks that
        // exactly deviceA was registered.
        assertEquals(DeviceIdProvider(deviceA).getOrCreateDeviceId(), BrokerStub.network(network.networkId)["devices"].asJsonArray.single().asString)

        click("Link another device")
        clipboard.setPrimaryClip(ClipData.newPlainText("code", createJoinRequestPayload(deviceB)))
        click("Paste")
        click("Copy code")
        val completion = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The cast fails with ClassCastException if the copied code is not parsed as a finalize
        // message.
        val finalize = parseJoinPayload(completion) as JoinPayloadParseResult.FinalizeMessage
        assertEquals(network, applyLinkFinalizePayload(deviceB, finalize.payload))
        click("Done")
        compose.onNodeWithText("Link another device").assertIsEnabled()
    }

    @Test
    fun joinByScannedCompletionThenForgetAfterCountdown() {
        val networkOfA = NetworkCredentialsRepository(deviceA).create()
        show(deviceB)
        click("Join an existing network")
        click("Copy code")
        val request = parseJoinPayload(clipboard.primaryClip!!.getItemAt(0).text.toString()) as JoinPayloadParseResult.RequestMessage
        val completion = createLinkFinalizePayload(request.payload, networkOfA)!!
        click("Continue to the completion code")
        // As on a device, starting an activity that the manifest does not declare fails.
        shadowOf(activity.application).checkActivities(true)
        click("Scan")
        // The camera scanner's stand-in: the started scan activity hands back the code it read.
        val scan = shadowOf(activity).nextStartedActivityForResult
        // The scanned text is handed back under zxing's Intents.Scan.RESULT extra.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, completion))
        waitFor("Joined existing network.")
        assertEquals(networkOfA, NetworkCredentialsRepository(deviceB).load())

        click("Forget network")
        // Continue in the first dialog leads to a second dialog whose Forget button is locked for
        // a countdown.
        compose.onNodeWithText("Continue").performClick()
        // Both the page and the dialog show a "Forget network" button, so the dialog ancestor
        // picks the right one; the label carries the remaining seconds while it is disabled.
        compose.onNode(hasText("Forget network (8s)") and hasAnyAncestor(isDialog())).assertIsNotEnabled()
        // Advancing the test clock 9 seconds runs the countdown out, after which the label is
        // plain "Forget network" again.
        compose.mainClock.advanceTimeBy(9_000)
        compose.onNode(hasText("Forget network") and hasAnyAncestor(isDialog())).performClick()
        waitFor("This device is not linked to a network.")
        assertNull(NetworkCredentialsRepository(deviceB).load())
    }

    @Test
    fun deviceNameEntitlementRenewAndDeveloperNetworkIdChange() {
        show(deviceA, developersMode = true)
        click("Create a new network")
        val network = NetworkCredentialsRepository(deviceA).load()!!
        compose.waitUntil(10_000) { runCatching { BrokerStub.network(network.networkId) }.isSuccess }
        show(deviceA, developersMode = true)
        waitFor("No active subscription.")
        waitFor("Linked devices: 1")
        click("Renew")
        waitFor("No subscription is active for this network.")
        // The test endpoint gives the network an entitlement at the broker, which the second Renew
        // then finds.
        BrokerStub.call("/_test/entitlement", """{"networkId":"${network.networkId}","expires_at":4102444800000}""")
        click("Renew")
        waitFor("Active until")

        // onNode requires exactly one toggleable node on the page, else it fails; it is switched
        // before the device name is edited.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // The field is found by its label; clearing first makes the input replace the current name
        // instead of appending to it.
        compose.onNode(hasSetTextAction() and hasText("Device name")).apply { performTextClearance(); performTextInput("Kitchen tablet") }
        compose.waitForIdle()
        assertEquals("Kitchen tablet", LinkingPreferenceProvider(deviceA).resolveOutboundSourceDeviceName())

        compose.onNode(hasSetTextAction() and hasText("Network id (developers)")).apply { performTextClearance(); performTextInput("debug-net") }
        click("Change network id")
        assertEquals("debug-net", NetworkCredentialsRepository(deviceA).load()!!.networkId)
        click("Undo")
        assertEquals(network.networkId, NetworkCredentialsRepository(deviceA).load()!!.networkId)
    }
}
