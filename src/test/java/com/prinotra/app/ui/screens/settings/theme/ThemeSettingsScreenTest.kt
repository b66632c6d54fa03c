/*
 * Opens Settings, Theme in the running app, picks Blue and checks that the theme switches at once
 * while the launcher icon does not. The icon follows only after "Update Icon with Theme" is
 * tapped, which enables the MainActivityBlue alias and disables MainActivityBlack.
 */
package com.prinotra.app.ui.screens.settings.theme

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageManager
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
import com.prinotra.app.theme.ThemeManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThemeSettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Reads from PackageManager the enabled state of the component in this package named
     * com.prinotra.app plus the given name.
     */
    private fun aliasState(name: String) =
        app.packageManager.getComponentEnabledSetting(ComponentName(app, "com.prinotra.app.$name"))

    @Test
    fun chosenThemeIsSavedAtOnceAndTheIconFollowsOnRequest() {
        // Marked before launch so the consent prompt counts as already shown when the app starts.
        AnalyticsPreferenceProvider(app).markConsentPromptShown()
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            compose.onNode(hasText("Settings") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
            compose.onNodeWithText("Theme").performScrollTo().performClick()
            // Before a theme is picked, the icon button is not on the page.
            assertTrue(compose.onAllNodes(hasText("Update Icon with Theme")).fetchSemanticsNodes().isEmpty())

            compose.onNodeWithText("Blue").performScrollTo().performClick()
            // currentTheme already holds the choice right after the click.
            assertEquals(ThemeManager.THEME_BLUE, ThemeManager.currentTheme)
            // The launcher icon changes only when asked.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState("MainActivityBlack"))
            compose.onNodeWithText("Update Icon with Theme").performScrollTo().performClick()
            // After the request the icon aliases switch: Blue on, Black off.
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, aliasState("MainActivityBlue"))
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, aliasState("MainActivityBlack"))
        }
    }
}
