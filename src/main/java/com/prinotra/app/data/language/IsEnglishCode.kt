/*
 * Matches only "en" in any case; "en-US" does not match.
 */
package com.prinotra.app.data.language

private val IsEnglishCode: (String) -> Boolean = { it.equals("en", ignoreCase = true) }
