package com.prinotra.app.data.language

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The GUI text lookup every screen goes through, and its fallbacks. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LanguageRepositoryTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val repository by lazy { LanguageRepository(context) }
    private val feedKey = "app.main.nav.feed.label"

    @Before
    fun removeAddedPacks() {
        // The database instance outlives one test: start from English only.
        repository.getInstalledLanguages().filterNot { it.isBase }.forEach { repository.removeLanguage(it.code) }
    }

    @Test
    fun englishComesFromTheCatalogUnderEitherKeyForm() {
        assertEquals("Notifications", repository.resolveGuiText(feedKey, "en"))
        // The key matches without its "app." prefix, and the code matches with its spaces trimmed
        // and in upper case.
        assertEquals("Notifications", repository.resolveGuiText("main.nav.feed.label", " EN "))
        // An unknown key gives "", so the caller's own fallback is shown.
        assertEquals("", repository.resolveGuiText("app.no.such.key", "en"))
        // After the cleanup only the base pack is left, so English is the sole installed language.
        assertEquals(listOf("en"), repository.getInstalledLanguages().map { it.code })
    }

    @Test
    fun handTextWinsAndPendingTextFallsBackToEnglish() {
        // Added as "DE", it is listed below as "de".
        repository.addLanguage(AvailableLanguage("DE", "German"))
        // The new language's rows are pending: English is shown.
        assertEquals("Notifications", repository.resolveGuiText(feedKey, "de"))
        assertEquals(listOf("en", "de"), repository.getInstalledLanguages().map { it.code })

        // Stored under the key without its prefix, it is listed under the full key and resolves
        // for it.
        repository.upsertManualPackEntry("de", "main.nav.feed.label", "Benachrichtigungen")
        assertEquals("Benachrichtigungen", repository.resolveGuiText(feedKey, "de"))
        assertEquals(listOf(ManualLanguagePackEntry(feedKey, "Benachrichtigungen")), repository.getManualPackEntries("de"))

        // Removing by the full key removes the entry written under the short key.
        repository.removeManualPackEntry("de", feedKey)
        assertEquals("Notifications", repository.resolveGuiText(feedKey, "de"))
    }

    @Test
    fun removingALanguageWhileAStatusRefreshStartsTheStorageFailsNeither() {
        // A status refresh builds its own repository off the main thread while Remove runs on it.
        val failure = AtomicReference<Throwable?>()
        val done = AtomicBoolean(false)
        // Builds repositories in a loop until told to stop and keeps the last failure. A failure
        // on the main thread throws out of the loop below.
        val refresh = thread {
            while (!done.get()) runCatching { LanguageRepository(context) }.onFailure { failure.set(it) }
        }
        // Many add and remove rounds, so some of them run while a repository is being built.
        repeat(200) {
            repository.addLanguage(AvailableLanguage("de", "German"))
            repository.removeLanguage("de")
        }
        done.set(true)
        refresh.join()
        assertNull(failure.get())
    }
}
