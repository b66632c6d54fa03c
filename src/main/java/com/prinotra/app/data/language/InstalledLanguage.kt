/*
 * Records an installed language's code, display name and an isBase flag that defaults to false.
 */
package com.prinotra.app.data.language

data class InstalledLanguage(
    val code: String,
    val displayName: String,
    val isBase: Boolean = false,
)
