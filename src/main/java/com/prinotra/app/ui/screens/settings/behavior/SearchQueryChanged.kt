/*
 * Forwards each new query string, unchanged, to setSearchQuery, which writes it into the shared
 * search query state.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal class SearchQueryChanged(private val searchQuery: MutableState<String>) : (String) -> Unit {
    /** Update the search query. */
    override fun invoke(query: String) {
        setSearchQuery(searchQuery, query)
    }
}
