package com.prinotra.app.ui.screens.settings.language

import android.app.Activity
import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.prinotra.app.data.language.AvailableLanguage
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.preferences.AnalyticsPreferenceProvider
import com.prinotra.app.preferences.LocalePreferenceProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageSettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    private fun tab(label: String) = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    @Test
    fun chosenLanguageResolvesTheWindowsTextsAndItsFontScaleApplies() {
        AnalyticsPreferenceProvider(app).markConsentPromptShown()
        LanguageRepository(app).apply {
            addLanguage(AvailableLanguage("de", "German"))
            upsertManualPackEntry("de", "app.common.back", "[de] Back")
            upsertManualPackEntry("de", "app.main.nav.settings.label", "[de] Settings")
        }
        ActivityScenario.launch<Activity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            compose.onNode(tab("Settings")).performClick()
            compose.onNodeWithText("Language").performScrollTo().performClick()

            compose.onNodeWithText("German").performScrollTo().performClick()
            compose.waitForIdle()
            assertEquals("de", LocalePreferenceProvider(app).getSelectedLocaleCode())
            compose.onNode(hasContentDescription("[de] Back")).assertIsDisplayed()

            compose.onNodeWithText("115%").performScrollTo().performClick()
            compose.waitForIdle()
            assertEquals(1.15f, LocalePreferenceProvider(app).getFontScaleRate("de"), 0.001f)
            compose.onNodeWithText("115%").assertIsSelected()

            compose.onNode(hasContentDescription("[de] Back")).performClick()
            compose.onNode(tab("[de] Settings")).assertIsDisplayed()
        }
    }
}
