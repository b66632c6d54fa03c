/*
 * Opens the About page from the Settings tab of the launched app and checks two things. First,
 * repeated taps on the version line toggle developers mode, and a pause between taps starts the
 * count over. Second, the analytics toggle turns collection on both at runtime and in the stored
 * preference.
 */
package com.prinotra.app.ui.screens.settings.about

import android.app.Activity
import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prinotra.app.analytics.AppAnalytics
import com.prinotra.app.preferences.AnalyticsPreferenceProvider
import com.prinotra.app.preferences.DevelopersModePreferenceProvider
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AboutSettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun developersModeShown() = compose.onAllNodes(hasText("Developers mode is on")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun versionTapSequenceTogglesDevelopersModeAndAnalyticsCanBeSwitched() {
        // Recorded before launch. The test then expects analytics to stay off until its toggle is
        // used.
        AnalyticsPreferenceProvider(app).markConsentPromptShown()
        val developersMode = DevelopersModePreferenceProvider(app)
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            compose.onNode(hasText("Settings") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
            // Scrolled to first, since the entry may lie below the window.
            compose.onNodeWithText("About app").performScrollTo().performClick()
            val version = compose.onNodeWithText("Version 1.23.597")

            // A pause longer than the reset window starts the sequence over.
            repeat(DEVELOPERS_MODE_TAP_COUNT - 1) { version.performClick() }
            // Moves Robolectric's clock forward between taps without the test sleeping.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
            version.performClick()
            assertFalse(developersMode.isEnabled())

            // The tap after the pause counted as the first of a new sequence, so count − 1 more
            // taps reach the full count and turn the mode on.
            repeat(DEVELOPERS_MODE_TAP_COUNT - 1) { version.performClick() }
            compose.waitUntil(5_000) { developersModeShown() }
            assertTrue(developersMode.isEnabled())
            // A further full sequence turns the mode off again.
            repeat(DEVELOPERS_MODE_TAP_COUNT) { version.performClick() }
            compose.waitUntil(5_000) { !developersModeShown() }
            assertFalse(developersMode.isEnabled())

            assertFalse(AppAnalytics.isCollectionEnabled())
            // onNode fails unless exactly one toggleable node exists on the page.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            assertTrue(AppAnalytics.isCollectionEnabled())
            assertTrue(AnalyticsPreferenceProvider(app).isEnabled())
        }
    }
}
