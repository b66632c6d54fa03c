/*
 * Routes a diff request to showDiff with the title and body state holders given at construction,
 * forwarding a null body unchanged.
 */
package com.prinotra.app.ui.screens.settings.backup

import androidx.compose.runtime.MutableState

internal class ShowJsonDiffTwo(
    private val jsonDiffTitle: MutableState<String>,
    private val jsonDiffBody: MutableState<String>,
) : (String, String?) -> Unit {
    override fun invoke(title: String, body: String?) {
        showDiff(jsonDiffTitle, jsonDiffBody, title, body)
    }
}
