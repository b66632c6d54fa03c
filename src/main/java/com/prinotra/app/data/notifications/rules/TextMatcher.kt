/*
 * Pairs a value string with the TextMatchMode to apply, as immutable data.
 */
package com.prinotra.app.data.notifications.rules

data class TextMatcher(
    val value: String,
    val mode: TextMatchMode
)
