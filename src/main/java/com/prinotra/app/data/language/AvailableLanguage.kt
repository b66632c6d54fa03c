/*
 * Describes an offered language by code and name; a null priority sorts as Int.MAX_VALUE.
 */
package com.prinotra.app.data.language

data class AvailableLanguage(
    val code: String,
    val displayName: String,
    val priority: Int? = null,
)
