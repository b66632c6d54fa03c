/*
 * Tests whether a tag is in the given set of framework language tags.
 */
package com.prinotra.app.data.language

private class IsAndroidFrameworkLanguage(
    private val androidFrameworkLanguages: Set<String>,
) : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it in androidFrameworkLanguages
}
