/*
 * Works out a two-letter uppercase country code for donations. peekCountryCode reads device hints
 * synchronously, and resolveCountryCode asks the site geo endpoint on the IO dispatcher. Each call
 * to resolveCountryCode first clears an old preferences file, then performs the HTTP lookup. Any
 * failure yields an empty string rather than an exception.
 */
package com.prinotra.app.ui.screens.settings.subscriptionsdonates

import android.content.Context
import android.telephony.TelephonyManager
import com.prinotra.app.config.AppProperties
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Resolves donation-relevant country from [SITE/api/geo](Site.WEBSITE_URL), plus lightweight local hints.
 *
 * The app never persists [resolveCountryCode] output.
 */
internal class DonationCountryResolver(context: Context) {

    private val appContext = context.applicationContext

    /**
     * Returns an empty string when no hint has exactly two characters.
     */
    fun peekCountryCode(): String = localCountryHint().orEmpty()

    /**
     * Resolved on every call; not written to app storage.
     */
    suspend fun resolveCountryCode(): String = withContext(Dispatchers.IO) {
        // Runs before the network call, so the old file is emptied even if the lookup fails.
        clearLegacyCache()
        fetchFromSiteGeoApi().orEmpty()
    }

    private fun localCountryHint(): String? {
        val telephony = appContext.getSystemService(TelephonyManager::class.java)
        val sources = listOfNotNull(
            telephony?.simCountryIso,
            telephony?.networkCountryIso,
            Locale.getDefault().country,
        )
        // Sources are checked in order SIM, network, then locale, and the first whose trimmed
        // value has exactly two characters wins; a blank SIM value is skipped and a network value
        // of " de" becomes "DE".
        return sources.firstOrNull { it.trim().length == 2 }?.trim()?.uppercase(Locale.ROOT)
    }

    /** Visitor country as reported by the site geo API, or null on any failure. */
    private fun fetchFromSiteGeoApi(): String? {
        val url = URL("${AppProperties.Site.WEBSITE_URL.trimEnd('/')}$GEO_PATH")
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.setRequestProperty("Accept", "application/json")
            connection.instanceFollowRedirects = true
            val code = connection.responseCode
            // The early return still passes through finally, so the connection is disconnected.
            if (code !in 200..299) return null
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // " us " becomes "US" and "usa" becomes "US" through take(2); a missing key gives an
            // empty string, which becomes null.
            JSONObject(body).optString("country", "").trim().uppercase(Locale.ROOT).take(2).takeIf { it.length == 2 }
        } catch (_: Exception) {
            null
        } finally {
            connection.disconnect()
        }
    }

    private fun clearLegacyCache() {
        try {
            // Any exception is swallowed so that resolving continues.
            appContext.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
        } catch (_: Exception) {
        }
    }

    companion object {
        private const val GEO_PATH = "/api/geo"
        /** Legacy preferences file that is cleared before each resolve. */
        private const val LEGACY_PREFS_NAME = "com.prinotra.app.donation_country"
    }
}
