/*
 * Adapts the diff callback to the showDiff helper, passing along the title and body state holders
 * given at construction.
 */
package com.prinotra.app.ui.screens.settings.backup

import androidx.compose.runtime.MutableState

internal class ShowJsonDiffOne(
    private val jsonDiffTitle: MutableState<String>,
    private val jsonDiffBody: MutableState<String>,
) : (String, String?) -> Unit {
    override fun invoke(title: String, body: String?) {
        showDiff(jsonDiffTitle, jsonDiffBody, title, body)
    }
}
