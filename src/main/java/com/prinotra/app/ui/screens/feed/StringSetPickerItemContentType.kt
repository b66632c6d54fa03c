/*
 * Adapts an item-level content-type function to an index lookup through items[index].
 */
package com.prinotra.app.ui.screens.feed

internal class StringSetPickerItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
