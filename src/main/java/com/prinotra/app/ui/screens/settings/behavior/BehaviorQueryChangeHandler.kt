/*
 * Value-change callback that forwards each new query string, unchanged, into the shared
 * filter-query MutableState through setSpecificFilterQuery.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

// Lambda extracted from BehaviorSettingsContent.kt.
internal class BehaviorQueryChangeHandler(
    private val specificFilterQuery: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(query: String) {
        setSpecificFilterQuery(
            specificFilterQuery = specificFilterQuery,
            query = query,
        )
    }
}
