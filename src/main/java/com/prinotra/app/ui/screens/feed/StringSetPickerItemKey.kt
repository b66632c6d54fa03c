/*
 * Turns an index into a key by applying key to items[index].
 */
package com.prinotra.app.ui.screens.feed

internal class StringSetPickerItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
