package com.prinotra.app.data.language

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.prinotra.app.config.AppProperties
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The language pack jobs through LanguagePackJobs / TranslatorClient against stubs/translator. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LanguagePackJobsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val repository by lazy { LanguageRepository(context) }
    private val jobs by lazy { LanguagePackJobs(context, repository) }
    private val http = OkHttpClient()
    private val feedKey = "app.main.nav.feed.label"
    private val templateKey = "app.filter.picker.selected_count_template"

    private fun stub(path: String, json: String? = null): String {
        val request = Request.Builder().url("https://${AppProperties.Translator.PRIMARY_HOST}$path")
        json?.let { request.post(it.toRequestBody("application/json".toMediaType())) }
        return http.newCall(request.build()).execute().use { it.body!!.string() }
    }

    private fun stubLog(path: String) = JsonParser.parseString(stub("/stub/log")).asJsonObject["log"].asJsonArray
        .map { it.asJsonObject }.filter { it["path"].asString == path }.map { it["body"].asJsonObject }

    private fun installGerman(): List<RejectedMachineTranslation> = runBlocking {
        val german = jobs.getInstallableLanguages().single { it.code == "de" }
        jobs.install(german)
    }

    @Before
    fun resetStub() {
        stub("/stub/reset", "{}")
        // The database instance outlives one test: start from English only.
        repository.getInstalledLanguages().filterNot { it.isBase }.forEach { jobs.remove(it.code) }
    }

    @After
    fun unblock() {
        stub("/stub/reset", "{}")
        TranslatorApiVersionHolder.clearMismatchAfterSuccess()
    }

    @Test
    fun installTranslatesEveryKeyKeepingPlaceholders() = runBlocking {
        val offered = jobs.getInstallableLanguages().map { it.code }
        assertTrue(offered.containsAll(listOf("de", "fr", "zh-hans", "pt")))
        assertFalse("en" in offered)

        val progress = mutableListOf<TranslationProgressCounts>()
        val rejected = jobs.install(jobs.getInstallableLanguages().single { it.code == "de" }) { progress += it }

        assertEquals(emptyList<RejectedMachineTranslation>(), rejected)
        assertEquals("[de] Notifications", repository.resolveGuiText(feedKey, "de"))
        assertEquals("[de] {count} selected", repository.resolveGuiText(templateKey, "de"))
        assertTrue(repository.getTranslationProgressCounts("de").isComplete)
        assertEquals(progress.last().totalKeys, progress.last().translatedKeys)
        assertFalse("de" in jobs.getInstallableLanguages().map { it.code })
    }

    @Test
    fun refreshRetranslatesMachineTextKeepsHandTextAndReportsRejectedReplies() = runBlocking {
        installGerman()
        val entry = repository.getLanguagePackEditorEntries("de").single { it.key == feedKey }
        assertFalse(jobs.saveManualEntry("de", repository.getLanguagePackEditorEntries("de").single { it.key == templateKey }, "ausgewählt"))
        assertTrue(jobs.saveManualEntry("de", entry, "Benachrichtigungen"))
        val variant = stubLog("/translation/user-variant").single()
        assertEquals(AppProperties.Translator.APPLICATION_CODE, variant["applicationCode"].asString)
        assertEquals("Benachrichtigungen", variant["items"].asJsonArray[0].asJsonObject["translatedText"].asString)
        assertEquals("Notifications", variant["items"].asJsonArray[0].asJsonObject["baseTextEn"].asString)

        // The translator now drops placeholders: those replies are rejected and reported.
        stub("/stub/config", """{"dropPlaceholders": true}""")
        val rejected = jobs.refresh("de")

        assertTrue(rejected.any { it.key == templateKey })
        assertEquals("{count} selected", repository.resolveGuiText(templateKey, "de"))
        assertEquals("Benachrichtigungen", repository.resolveGuiText(feedKey, "de"))
        assertEquals("[de] Settings", repository.resolveGuiText("app.main.nav.settings.label", "de"))
        val invalidated = stubLog("/translation/invalidate").single()["items"].asJsonArray.map { it.asJsonObject["key"].asString }
        assertEquals(rejected.map { it.key }.sorted(), invalidated.sorted())
    }

    @Test
    fun removeDropsThePackButNeverEnglish() {
        installGerman()
        jobs.remove("de")
        jobs.remove("en")
        assertEquals(listOf("en"), repository.getInstalledLanguages().map { it.code })
        assertEquals("Notifications", repository.resolveGuiText(feedKey, "de"))
    }

    @Test
    fun versionRejectionStopsRemoteTranslation() = runBlocking {
        TranslatorApiVersionHolder.bootstrapFromHealthIfMismatch()
        assertFalse(TranslatorApiVersionHolder.isRemoteTranslationBlocked())

        stub("/stub/config", """{"acceptedApiVersions": ["2.0"]}""")
        try {
            jobs.getInstallableLanguages()
            fail("a 406 must stop the language list")
        } catch (expected: IOException) {
        }
        assertTrue(TranslatorApiVersionHolder.isRemoteTranslationBlocked())

        // Blocked: nothing reaches the translator, even once it would accept the version again.
        stub("/stub/reset", "{}")
        try {
            jobs.getInstallableLanguages()
            fail("blocked translation must not reach the translator")
        } catch (expected: IOException) {
        }
    }
}
