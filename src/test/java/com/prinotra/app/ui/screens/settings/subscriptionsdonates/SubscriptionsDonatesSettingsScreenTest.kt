/*
 * Opens the donations overlay of the running app twice and checks which platforms are listed each
 * time. The website stub names no country on the first visit and RU on the second. Tapping Ko-fi
 * must start a VIEW intent for the site's donate page. The stub's country is reset after each
 * test, so later tests see none.
 */
package com.prinotra.app.ui.screens.settings.subscriptionsdonates

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prinotra.app.preferences.AnalyticsPreferenceProvider
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs against the website stub (stubs/website), whose /api/geo country a test sets through /stub/geo. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionsDonatesSettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Sets the site's country answer; null: the site names none. */
    private fun setStubCountry(country: String?) {
        // A null country sends no query string, which leaves the site naming none.
        val connection = URL("https://www.service.example/stub/geo" + (country?.let { "?country=$it" } ?: "")).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // Reading responseCode sends the request; anything but 200 fails the test.
        assertEquals(200, connection.responseCode)
        connection.disconnect()
    }

    /**
     * One check with exact matching and no wait; callers wrap it in waitUntil where the overlay
     * may still be loading.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Each call launches a fresh scenario, so the second visit fetches the site's answer again;
     * use closes it afterwards.
     */
    private fun openOverlay(block: () -> Unit) {
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            compose.onNode(hasText("Settings") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
            compose.onNodeWithText("Subscriptions and donations").performScrollTo().performClick()
            block()
        }
    }

    @After
    fun resetStub() = setStubCountry(null)

    @Test
    fun platformsFollowTheSitesRegionAndOpenTheirPages() {
        AnalyticsPreferenceProvider(app).markConsentPromptShown()
        // The site names no country: the app's local hint (US) decides.
        openOverlay {
            compose.waitUntil(5_000) { shown("Ko-fi") }
            // With the US hint, the region-specific entries are absent.
            assertTrue(!shown("Boosty") && !shown("Other platforms"))
            compose.onNodeWithText("Ko-fi").performScrollTo().performClick()
            // Robolectric records the intent instead of opening a browser, so its action and URL
            // can be checked.
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://www.service.example/donate/ko-fi", opened.dataString)
        }
        // The local hint says US; the site's answer, once it names a country, decides.
        setStubCountry("RU")
        openOverlay {
            compose.waitUntil(10_000) { shown("Boosty") }
            assertTrue(shown("Cloudtips") && shown("Other platforms") && shown("Ko-fi"))
        }
    }
}
