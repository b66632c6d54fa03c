/*
 * Accepts a string and discards it, performing no action when called.
 */
package com.prinotra.app.ui.screens.feed

private object SavedFilterPickerIgnoreSecond : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
