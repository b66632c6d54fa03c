package com.prinotra.app.data.language

/** One English UI string that still needs translation. */
data class PendingTranslationElement(
    val key: String,
    val contextDescription: String,
    val englishText: String,
    val androidResourceId: String?,
)
