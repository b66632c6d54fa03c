/*
 * Gives every item a null content type, whatever its value.
 */
package com.prinotra.app.ui.screens.feed

internal object StringSetPickerItemNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
