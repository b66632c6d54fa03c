/*
 * Launches MainActivity under HostTestRunner, opens Settings then Language, and checks language
 * packs through the UI, LanguageRepository and LocalePreferenceProvider. Translator calls go to
 * the stub host at the primary translator address, which the tests also reset and read back over
 * HTTP. setUp resets the stub and removes every installed non-base language, so each test starts
 * from English only; germanPack seeds a German pack directly. Pack jobs run in the background, so
 * tests wait until the job's button is enabled again.
 */
package com.prinotra.app.ui.screens.settings.language

import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.gson.JsonParser
import com.prinotra.app.MainActivity
import com.prinotra.app.config.AppProperties
import com.prinotra.app.data.language.AvailableLanguage
import com.prinotra.app.data.language.LanguageRepository
import com.prinotra.app.preferences.AnalyticsPreferenceProvider
import com.prinotra.app.preferences.LocalePreferenceProvider
import com.prinotra.stubs.host.HostTestRunner
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The Language overlay as the app opens it: language choice and the pack jobs against stubs/translator. */
@RunWith(HostTestRunner::class)
class LanguageSettingsScreenTest {
    /**
     * An empty rule: ActivityScenario launches the activity in openLanguage, and the rule only
     * finds nodes and waits.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy, so it is built on first use from the application context.
     */
    private val repository by lazy { LanguageRepository(app) }
    /**
     * The key whose English text is "Notifications", as the logged report below confirms.
     */
    private val feedKey = "app.main.nav.feed.label"

    /**
     * Requiring the Tab role keeps a label from matching the same text elsewhere on screen.
     */
    private fun tab(label: String) = hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /**
     * Sends a POST with the JSON body when one is given and a GET otherwise, and returns the
     * response body as text; a response without a body throws.
     */
    private fun stub(path: String, json: String? = null): String {
        val request = Request.Builder().url("https://${AppProperties.Translator.PRIMARY_HOST}$path")
        json?.let { request.post(it.toRequestBody("application/json".toMediaType())) }
        return OkHttpClient().newCall(request.build()).execute().use { it.body!!.string() }
    }

    @Before
    fun setUp() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        // Done before any launch, so the app treats the consent prompt as already shown.
        AnalyticsPreferenceProvider(app).markConsentPromptShown()
        // Clears the stub's state, so the log read later holds only this test's requests, which
        // lets single() hold.
        stub("/stub/reset", "{}")
        // The database instance outlives one test: start from English only.
        repository.getInstalledLanguages().filterNot { it.isBase }.forEach { repository.removeLanguage(it.code) }
    }

    /** German installed and selected, with machine text for the given keys. */
    private fun germanPack(machineText: Map<String, String>) {
        repository.addLanguage(AvailableLanguage("de", "German"))
        // Keys without machine text would stay pending; here every key passed in gets its text.
        repository.applyMachineTranslationAttempt("de", machineText.keys.toList(), machineText, keepPendingOnMissing = true)
        LocalePreferenceProvider(app).setSelectedLocaleCode("de")
    }

    /** Launches the app and opens the Language overlay from Settings. */
    private fun openLanguage(settings: String = "Settings", language: String = "Language", block: () -> Unit) =
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).use {
            // The Settings tab must be open before the Language row can be scrolled to.
            compose.onNode(tab(settings)).performClick()
            compose.onNodeWithText(language).performScrollTo().performClick()
            block()
        }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Waits until the pack job has run: its button, disabled while it runs, is enabled again. */
    private fun waitForJob(button: String) {
        // Idling first lets the click take effect, so the button is already disabled before the
        // wait for it to be enabled begins.
        compose.waitForIdle()
        compose.waitUntil(60_000) { compose.onAllNodes(hasText(button) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun chosenLanguageResolvesTheWindowsTextsAndItsFontScaleApplies() {
        // The pack is installed but English is selected again below, so clicking "German" is what
        // switches the window.
        germanPack(mapOf("app.common.back" to "[de] Back", "app.main.nav.settings.label" to "[de] Settings"))
        LocalePreferenceProvider(app).setSelectedLocaleCode("en")
        openLanguage {
            click("German")
            compose.waitForIdle()
            assertEquals("de", LocalePreferenceProvider(app).getSelectedLocaleCode())
            compose.onNode(hasContentDescription("[de] Back")).assertIsDisplayed()

            click("115%")
            compose.waitForIdle()
            // "115%" is stored as 1.15 for "de" only.
            assertEquals(1.15f, LocalePreferenceProvider(app).getFontScaleRate("de"), 0.001f)
            compose.onNodeWithText("115%").assertIsSelected()

            compose.onNode(hasContentDescription("[de] Back")).performClick()
            compose.onNode(tab("[de] Settings")).assertIsDisplayed()
        }
    }

    @Test
    fun addingALanguageInstallsItsPackAndItsTextsShowWhenPicked() = openLanguage {
        click("Add a language")
        // The list of available languages loads asynchronously before "German" can be picked.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("German")).fetchSemanticsNodes().isNotEmpty() }
        click("German")
        waitForJob("Add a language")

        // isComplete shows that every text in the new pack got a translation.
        assertTrue(repository.getTranslationProgressCounts("de").isComplete)
        click("German")
        // Picking German turns the overlay's own texts into the pack's text.
        compose.onNodeWithText("[de] Language packs").assertIsDisplayed()
        compose.onNode(hasContentDescription("[de] Back")).performClick()
        compose.onNode(tab("[de] Notifications")).assertIsDisplayed()
    }

    @Test
    fun handTextWinsOverMachineTextAndIsReportedToTheTranslator() {
        germanPack(mapOf(feedKey to "[de] Notifications"))
        openLanguage {
            click("Edit pack")
            compose.onNodeWithText("Search texts").performTextInput(feedKey)
            // The entry's group and section headings show as words, not ids.
            compose.onNodeWithText("Main screen").assertExists()
            compose.onNodeWithText("Navigation bar").assertExists()
            // The hand text replaces the entry's machine text.
            compose.onNodeWithText("[de] Notifications").performScrollTo().performTextReplacement("Benachrichtigungen")
            // The feed page behind the overlay has a Save button too.
            compose.onNode(hasText("Save") and hasAnySibling(hasText(feedKey))).performScrollTo().performClick()
            // Polls the stub log until the user-variant report appears.
            compose.waitUntil(10_000) { "user-variant" in stub("/stub/log") }

            // Reads the body of the one logged request.
            val variant = JsonParser.parseString(stub("/stub/log")).asJsonObject["log"].asJsonArray.single().asJsonObject["body"].asJsonObject
            assertEquals(AppProperties.Translator.APPLICATION_CODE, variant["applicationCode"].asString)
            val item = variant["items"].asJsonArray.single().asJsonObject
            assertEquals(listOf("Notifications", "Benachrichtigungen"), listOf(item["baseTextEn"].asString, item["translatedText"].asString))
            compose.onNode(hasContentDescription("Back")).performClick()
            compose.onNode(tab("Benachrichtigungen")).assertIsDisplayed()
        }
    }

    @Test
    fun refreshTranslatesMachineTextAgainAndKeepsHandText() {
        // Every editor entry gets "[old]" machine text; the feed key then gets hand text, which
        // the refresh must keep.
        germanPack(repository.getLanguagePackEditorEntries("de").associate { it.key to "[old] ${it.englishText}" })
        repository.upsertManualPackEntry("de", feedKey, "Benachrichtigungen")
        // The window is already in the old German text, so the tab and the row are found by their
        // "[old]" labels.
        openLanguage(settings = "[old] Settings", language = "[old] Language") {
            click("[old] Refresh")
            // After the refresh, the labels carry the stub's "[de]" text, so the wait looks for
            // "[de] Refresh".
            waitForJob("[de] Refresh")

            compose.onNode(hasContentDescription("[de] Back")).performClick()
            compose.onNode(tab("[de] Settings")).assertIsDisplayed()
            compose.onNode(tab("Benachrichtigungen")).assertIsDisplayed()
        }
    }

    @Test
    fun removingThePackKeepsEnglishAndTheWindowTurnsEnglish() {
        germanPack(mapOf("app.common.back" to "[de] Back"))
        openLanguage {
            click("Remove")
            compose.waitForIdle()

            // Only the base English pack remains installed.
            assertEquals(listOf("en"), repository.getInstalledLanguages().map { it.code })
            compose.onNodeWithText("English").assertIsDisplayed()
            compose.onNode(hasContentDescription("Back")).performClick()
            compose.onNode(tab("Settings")).assertIsDisplayed()
        }
    }
}
