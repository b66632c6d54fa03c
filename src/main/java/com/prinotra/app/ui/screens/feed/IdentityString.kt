/*
 * Returns the given string unchanged, typed as Any, for callers that expect a (String) -> Any.
 */
package com.prinotra.app.ui.screens.feed

internal object IdentityString : (String) -> Any {
    override fun invoke(value: String): Any = value
}
