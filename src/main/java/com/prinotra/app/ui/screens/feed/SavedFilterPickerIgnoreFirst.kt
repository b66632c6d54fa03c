/*
 * A string callback that ignores its argument and does nothing.
 */
package com.prinotra.app.ui.screens.feed

private object SavedFilterPickerIgnoreFirst : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
