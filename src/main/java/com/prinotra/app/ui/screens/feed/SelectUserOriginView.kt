/*
 * Callback that writes USER into the held origin-view state on every call, regardless of its
 * previous value.
 */
package com.prinotra.app.ui.screens.feed

import androidx.compose.runtime.MutableState

private class SelectUserOriginView(
    private val selectedOriginViewState: MutableState<SavedObjectOriginView>,
) : () -> Unit {
    override fun invoke() {
        selectedOriginViewState.value = SavedObjectOriginView.USER
    }
}
