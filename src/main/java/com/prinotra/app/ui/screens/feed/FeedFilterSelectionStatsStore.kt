/*
 * Keeps a newest-first history of chosen feed filter names in app-private SharedPreferences as one
 * string of comma-joined Base64 tokens. Reads decode that string, while recordSelection and
 * removeFilterName each read the current list, change it and rewrite the whole string through
 * persist.
 */
package com.prinotra.app.ui.screens.feed

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import androidx.core.content.edit

internal class FeedFilterSelectionStatsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getRecentSelections(): List<String> {
        return prefs.getString(KEY_RECENT_SELECTIONS, "")
            .orEmpty()
            .takeIf { it.isNotBlank() }
            ?.split(SELECTION_SEPARATOR)
            ?.mapNotNull { encodedName -> decodeToken(encodedName) }
            .orEmpty()
    }

    fun recordSelection(filterName: String) {
        val trimmed = filterName.trim()
        if (trimmed.isBlank()) return
        // The new name goes first and earlier copies stay, so a name can repeat; take then keeps
        // the 256 newest.
        val nextSelections = buildList {
            add(trimmed)
            addAll(getRecentSelections())
        }.take(MAX_SELECTION_HISTORY)

        persist(nextSelections)
    }

    fun removeFilterName(filterName: String) {
        val nextSelections = getRecentSelections().filterNot { it == filterName }
        persist(nextSelections)
    }

    private fun persist(selections: List<String>) {
        // Base64 keeps commas inside filter names from splitting one name into two tokens.
        val encoded = selections.map(::encodeToken).joinToString(SELECTION_SEPARATOR)
        prefs.edit { putString(KEY_RECENT_SELECTIONS, encoded) }
    }

    private fun encodeToken(value: String): String {
        val bytes = value.toByteArray(Charsets.UTF_8)
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private fun decodeToken(token: String): String? {
        return runCatching {
            val decodedBytes = Base64.decode(token, Base64.NO_WRAP)
            String(decodedBytes, Charsets.UTF_8)
        }.getOrNull()
    }

    companion object {
        private const val PREFS_NAME = "feed_filter_selection_stats"
        private const val KEY_RECENT_SELECTIONS = "recent_selection_names"
        private const val SELECTION_SEPARATOR = ","
        private const val MAX_SELECTION_HISTORY = 256
    }
}
