/*
 * Hosts SupportRequestScreen in a bare Robolectric activity that also serves as its context. One
 * test fills in the form, sends it, and reads back from the broker stub what arrived, together
 * with the remembered e-mail. The other returns a file URI that cannot be opened from the image
 * picker and expects the form's error.
 */
package com.prinotra.app.ui.screens.support

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.prinotra.app.data.exchange.BrokerStub
import com.prinotra.app.preferences.SupportPreferences
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The support form against stubs/broker's support endpoint. */
@RunWith(RobolectricTestRunner::class)
class SupportRequestScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Before
    fun resetBroker() {
        // Cleared so single() below sees only this test's request.
        BrokerStub.call("/_test/reset", "{}")
    }

    @Test
    fun requestIsSentWithTheDeviceDetails() {
        activity.setContent { SupportRequestScreen(context = activity, onNavigateBack = {}) }
        compose.waitForIdle()
        compose.onNode(hasSetTextAction() and hasText("Your e-mail")).performTextInput("ann@example.com")
        // An e-mail alone does not enable Send; a message is also required.
        compose.onNodeWithText("Send").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("Message")).performTextInput("Sync stopped yesterday.")
        compose.onNodeWithText("Send").assertIsEnabled().performScrollTo().performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("Your request was sent. We will answer by e-mail.")).fetchSemanticsNodes().isNotEmpty()
        }
        // single() fails unless exactly one support request reached the stub.
        val sent = BrokerStub.call("/_test/state")["support"].asJsonArray.single().asJsonObject
        assertEquals("ann@example.com", sent["user_email"].asString)
        assertEquals("Sync stopped yesterday.", sent["message"].asString)
        // The request must carry the same id this context's DeviceIdProvider yields.
        assertEquals(com.prinotra.app.preferences.DeviceIdProvider(activity).getOrCreateDeviceId(), sent["device_id"].asString)
        // The sent address is kept for the next request.
        assertEquals("ann@example.com", SupportPreferences(activity).lastUserEmail)
    }

    @Test
    fun aScreenshotThatCannotBeOpenedIsReportedInTheForm() {
        activity.setContent { SupportRequestScreen(context = activity, onNavigateBack = {}) }
        // No waitForIdle after setContent: the click itself waits for the composition to settle.
        compose.onNodeWithText("Add screenshot").performScrollTo().performClick()
        // The picker is recorded, not shown; the reply below names a file path that does not
        // exist.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("file:///missing/screenshot.png")))
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("Could not prepare the screenshot. Try another image or remove it.")).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
