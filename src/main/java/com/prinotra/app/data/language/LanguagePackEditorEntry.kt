/*
 * Holds one key's English and translated text with context and source data; seed fields default to
 * null and empty.
 */
package com.prinotra.app.data.language

data class LanguagePackEditorEntry(
    val key: String,
    val contextDescription: String,
    val englishText: String,
    val translatedText: String,
    val sourceType: String,
    val elementSourceType: String,
    val androidResourceId: String?,
    val seedAndroidResourceId: String? = null,
    val seedContextDescription: String = "",
)
