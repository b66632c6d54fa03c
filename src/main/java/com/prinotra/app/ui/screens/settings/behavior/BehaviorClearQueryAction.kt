/*
 * Click action that empties the specific filter query by writing an empty string into the shared
 * MutableState through setSpecificFilterQuery.
 */
package com.prinotra.app.ui.screens.settings.behavior

import androidx.compose.runtime.MutableState

// Lambda extracted from BehaviorSettingsContent.kt.
internal class BehaviorClearQueryAction(
    private val specificFilterQuery: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        setSpecificFilterQuery(
            specificFilterQuery = specificFilterQuery,
            query = "",
        )
    }
}
