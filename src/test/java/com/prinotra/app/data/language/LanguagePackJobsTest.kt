/*
 * Exercises LanguagePackJobs against the translator stub. Each test switches the stub's behaviour
 * through /stub/config and reads its request log back through /stub/log. A test starts with the
 * stub reset and only the base language installed. It ends by resetting the stub again and lifting
 * any API version block, because TranslatorApiVersionHolder state outlives a single test.
 */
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

/** Rules of the pack jobs that LanguageSettingsScreenTest's job tests don't take, against stubs/translator. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LanguagePackJobsTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val repository by lazy { LanguageRepository(context) }
    private val jobs by lazy { LanguagePackJobs(context, repository) }
    private val http = OkHttpClient()
    private val feedKey = "app.main.nav.feed.label"
    /**
     * The English text for this key, "{count} selected", carries a placeholder; the feed key's
     * text has none, which is what lets the two keys end up treated differently.
     */
    private val templateKey = "app.filter.picker.selected_count_template"

    /**
     * Calls the translator stub's host synchronously, posting JSON when a body is given, and
     * returns the raw response text.
     */
    private fun stub(path: String, json: String? = null): String {
        val request = Request.Builder().url("https://${AppProperties.Translator.PRIMARY_HOST}$path")
        json?.let { request.post(it.toRequestBody("application/json".toMediaType())) }
        return http.newCall(request.build()).execute().use { it.body!!.string() }
    }

    /**
     * Reads the stub's request log and keeps the bodies of the requests made to one path, in the
     * order they were logged.
     */
    private fun stubLog(path: String) = JsonParser.parseString(stub("/stub/log")).asJsonObject["log"].asJsonArray
        .map { it.asJsonObject }.filter { it["path"].asString == path }.map { it["body"].asJsonObject }

    @Before
    fun resetStub() {
        stub("/stub/reset", "{}")
        // The database instance outlives one test: start from English only.
        repository.getInstalledLanguages().filterNot { it.isBase }.forEach { jobs.remove(it.code) }
    }

    @After
    fun unblock() {
        stub("/stub/reset", "{}")
        // A test that trips the version check leaves remote translation blocked; clearing it here
        // lets later tests reach the translator.
        TranslatorApiVersionHolder.clearMismatchAfterSuccess()
    }

    @Test
    fun repliesWithoutTheirPlaceholdersAreRejectedAndReported() = runBlocking {
        val offered = jobs.getInstallableLanguages()
        assertTrue(offered.map { it.code }.containsAll(listOf("de", "fr", "zh-hans", "pt")))
        assertFalse("en" in offered.map { it.code })

        // From here on, the stub returns translations without their {placeholders}.
        stub("/stub/config", """{"dropPlaceholders": true}""")
        val rejected = jobs.install(offered.single { it.code == "de" })

        assertTrue(rejected.any { it.key == templateKey })
        // The rejected template key falls back to English, while keys without placeholders keep
        // the stub's prefixed German text.
        assertEquals("{count} selected", repository.resolveGuiText(templateKey, "de"))
        assertEquals("[de] Notifications", repository.resolveGuiText(feedKey, "de"))
        // Every rejected key is reported back in a single invalidate request, and the two sets of
        // keys must match exactly.
        val invalidated = stubLog("/translation/invalidate").single()["items"].asJsonArray.map { it.asJsonObject["key"].asString }
        assertEquals(rejected.map { it.key }.sorted(), invalidated.sorted())
    }

    @Test
    fun handTextWithOtherPlaceholdersIsRefusedAndNeverShown() = runBlocking {
        // French: the hand text stored here outlives the test in the shared database, and the test above installs German.
        repository.addLanguage(AvailableLanguage("fr", "French"))
        val entry = repository.getLanguagePackEditorEntries("fr").single { it.key == templateKey }
        assertFalse(jobs.saveManualEntry("fr", entry, "choisis"))
        assertEquals("{count} selected", repository.resolveGuiText(templateKey, "fr"))
        assertTrue(stubLog("/translation/user-variant").isEmpty())
        assertTrue(jobs.saveManualEntry("fr", entry, "{count} choisis"))
        assertEquals("{count} choisis", repository.resolveGuiText(templateKey, "fr"))
        // A stored text whose {placeholders} don't match the English one is not shown either.
        repository.upsertManualPackEntry("fr", templateKey, "choisis")
        assertEquals("{count} selected", repository.resolveGuiText(templateKey, "fr"))
    }

    @Test
    fun versionRejectionStopsRemoteTranslation() = runBlocking {
        // Against the reset stub, priming the holder from health leaves nothing blocked.
        TranslatorApiVersionHolder.bootstrapFromHealthIfMismatch()
        assertFalse(TranslatorApiVersionHolder.isRemoteTranslationBlocked())

        // The stub now accepts only version 2.0, so it refuses the app's version.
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
