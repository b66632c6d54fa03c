/*
 * Maps a list index to that item's content type through contentType.
 */
package com.prinotra.app.ui.screens.feed

class ItemContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {

    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
