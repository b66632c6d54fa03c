/*
 * Pairs a string key with its text as a value type.
 */
package com.prinotra.app.data.language

data class ManualLanguagePackEntry(
    val key: String,
    val text: String,
)
