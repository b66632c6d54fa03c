package com.prinotra.app.data.language

/** A machine translation of one key in one language that was rejected. */
data class RejectedMachineTranslation(
    val languageCode: String,
    val key: String,
    val contextDescription: String,
    val englishText: String,
    val androidResourceId: String? = null,
)
